/*
 * Shows one tutorial page: a drawable resource id stored in the arguments is loaded with Picasso
 * into the page's image view.
 */
package eu.zentetix.numix.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import eu.zentetix.numix.R;

public class NMXTutorialPageFragment extends Fragment
{
	/**
	 * Stores the resource id under "res" in the arguments, which onCreateView reads back.
	 * Arguments are kept when Android recreates the fragment.
	 */
	public static NMXTutorialPageFragment newInstance(int res)
	{
		NMXTutorialPageFragment fragment = new NMXTutorialPageFragment();
		Bundle extras = new Bundle();
		extras.putInt("res", res);
		fragment.setArguments(extras);
		return fragment;
	}

	@Nullable @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment__tutorial_page, container, false);
		int res = getArguments().getInt("res");
		Picasso.with(getActivity()).load(res).into((ImageView) view.findViewById(R.id.iv__coach));
		return view;
	}
}
