package eu.zentetix.numix;

import android.view.MotionEvent;
import android.view.View;

import eu.zentetix.numix.activity.NMXMainActivity;
import eu.zentetix.numix.helper.NMXSoundHelper;

/**
 * Classe per la gestione del suono al tocco di una view
 */
public class NMXSoundTouchListener implements View.OnTouchListener {
	/**
	 * Plays the click sound on press only, and returns false so the view still handles the touch.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Requires NMXMainActivity.getInstance() to be non-null when the touch arrives.
		NMXSoundHelper soundManager = NMXMainActivity.getInstance().getSoundManager();
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			soundManager.playSound(R.raw.button_click);
		}
		return false;
	}
}
