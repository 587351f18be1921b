/*
 * Shows the signed-in player's turn-based matches and invitations in separate sections. From here
 * the player can invite one opponent, find a random opponent, accept or decline invitations, or
 * watch an interstitial ad to earn coins. Every refresh goes through loadPendingMatchesInfo, which
 * loads all matches, empties every container and then fills the your-turn, their-turn, invitations
 * and completed sections in that order. onResume and each match or invitation event start a
 * refresh. The ad flags are set by the coin dialog and the ad listener, read on the next onResume
 * to grant coins or show a message, and then reset.
 */
package eu.zentetix.numix.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;
import com.google.gson.Gson;

import eu.zentetix.mkbaas.adv.MKFullScreen;
import eu.zentetix.mkbaas.adv.MKFullScreenListener;
import eu.zentetix.numix.NMXApp;
import eu.zentetix.numix.R;
import eu.zentetix.numix.config.NMXArgs;
import eu.zentetix.numix.game.NMXGameData;
import eu.zentetix.numix.helper.NMXConfigHelper;
import eu.zentetix.numix.util.NMXUtils;

/**
 * getApiClient, findRandomGame, showCreateMatchErrorDialog and INVITATION_REQ_CODE are not
 * declared here and come from the superclass, along with the result and event callbacks this class
 * overrides.
 */
public class NMXPendingMatchesFragment extends NMXAbstractLaunchGameFragment{

    /**
     * Created by the random-opponent button and dismissed in onResult. It stays null until that
     * button is first tapped. Accepting an invitation uses its own local dialog instead.
     */
    private ProgressDialog progressDialog;

    /**
     * Shown only when there are no invitations. The list itself goes in invitationsLinearLayout.
     */
    private LinearLayout invitationPlaceHolderLinearLayout;
    private LinearLayout invitationsLinearLayout;
    /**
     * Shown when no my-turn match carries game data.
     */
    private LinearLayout yourTurnPlaceHolderLinearLayout;
    private LinearLayout yourTurnLinearLayout;
    private LinearLayout opponentTurnLinearLayout;
    /**
     * Holds my-turn matches whose match number has reached NMXConfigHelper.MATCHES. These are
     * filled by setupMyTurnView, not by setupCompletedView.
     */
    private LinearLayout matchCompletedLinearLayout;

    /**
     * Holds matches whose status is MATCH_STATUS_COMPLETE, filled by setupCompletedView.
     */
    private LinearLayout goneMatchesLinearLayout;
    /**
     * Rounded avatar decoded once per view creation. Every row shows it until the remote image
     * arrives, and whenever that image is not a BitmapDrawable.
     */
    private Bitmap placeHolder;

    /**
     * Replaced and reloaded on every onResume. The coin tap checks it for null and isLoaded before
     * offering the ad.
     */
    private MKFullScreen mkFullScreen;
    /**
     * Set when the ad makes the app leave. On the next onResume it grants COINS_FREE coins, and it
     * takes priority over adOpened.
     */
    private boolean adClicked;
    /**
     * Set by the ad listener when the ad opens. It counts only together with adShown.
     */
    private boolean adOpened;
    /**
     * Set only when the player confirms the coin dialog. This way, an ad opened by some other path
     * does not lead to the message on resume.
     */
    private boolean adShown;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        //noinspection ConstantConditions
        View v = inflater.inflate(R.layout.fragment__pending_matches, container, false);

        // Decoded from resources, then replaced by its rounded copy, so later rows reuse the
        // rounded bitmap.
        placeHolder = BitmapFactory.decodeResource(getNMXActivity().getResources(),
                R.drawable.player_placeholder);
        placeHolder = NMXUtils.getRoundedCornerBitmap(getNMXActivity(), placeHolder);

        yourTurnLinearLayout = (LinearLayout) v.findViewById(R.id.ll_your_turn_container);
        opponentTurnLinearLayout = (LinearLayout) v.findViewById(R.id.ll_opponent_turn_container);
        // The history container gets the finished my-turn matches, and the gone container below
        // gets the completed matches.
        matchCompletedLinearLayout = (LinearLayout) v.findViewById(R.id.ll_history_container);
        invitationsLinearLayout = (LinearLayout) v.findViewById(R.id.ll_invites);
        invitationPlaceHolderLinearLayout = (LinearLayout) v.findViewById(R.id.ll_invites_placeholder);
        yourTurnPlaceHolderLinearLayout = (LinearLayout) v.findViewById(R.id.ll_your_turn_placeholder);
        goneMatchesLinearLayout = (LinearLayout) v.findViewById(R.id.ll_gone_container);

        // Opens the platform opponent picker.
        v.findViewById(R.id.tv__invite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNMXActivity().getSoundManager().playSound(R.raw.button_click);
                // The arguments 1,1 allow exactly one opponent, and false turns off automatch. The
                // picker result returns under INVITATION_REQ_CODE and is not handled in this
                // class.
                startActivityForResult(Games.TurnBasedMultiplayer.getSelectOpponentsIntent(getApiClient(),1,1,false),INVITATION_REQ_CODE);
            }
        });

        v.findViewById(R.id.tv__random_opponent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNMXActivity().getSoundManager().playSound(R.raw.button_click);
                // A new non-cancelable dialog replaces the field on each tap. It blocks input
                // until onResult dismisses it after findRandomGame completes.
                progressDialog = new ProgressDialog(getNMXActivity());
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
                findRandomGame(progressDialog);
            }
        });

        TextView coinsTextView = (TextView) v.findViewById(R.id.tv__coins);
        // Set here and again in onResume, so the balance stays current after returning from an ad.
        coinsTextView.setText(getString(R.string.coins_pattern, getNMXActivity().getCoin()));

        coinsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This label is logged both on tapping the coins and, in onResume, after an ad
                // click that left the app.
                NMXApp.getInstance().getAnalyticsHelper().logEvent("credits", "gain_credits",
                        "interstitial_clicked");
                // The ad can only be offered once the instance created in the latest onResume has
                // finished loading.
                if (mkFullScreen != null && mkFullScreen.isLoaded()) {
                    new AlertDialog.Builder(getNMXActivity())
                            .setCancelable(false)
                            .setMessage(getString(R.string.adv_click_rematch, getNMXActivity()
                                .getConfigManager().getValue("COINS_FREE")))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    NMXApp.getInstance().getAnalyticsHelper().logEvent("credits", "gain_credits",
                                            "interstitial_opened");
                                    NMXApp.getInstance().getAnalyticsHelper().logEvent("adv", "show_interstitial",
                                            getString(getScreenNameResourceId()));
                                    // adShown is set before showAd so that the next onResume knows
                                    // this dialog started the ad.
                                    adShown = true;
                                    mkFullScreen.showAd();
                                }
                            })
                            .show();

                } else {
                    // If the ad is not loaded, the player only gets an information dialog and no
                    // coins.
                    NMXApp.getInstance().getAnalyticsHelper().logEvent("credits", "gain_credits",
                            "interstitial_not_ready");
                    new AlertDialog.Builder(getNMXActivity())
                            .setMessage(R.string.no_adv)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.dismiss();
                                }
                            }).show();
                }

            }
        });

        return v;

    }

    /**
     * Reloads the lists, starts loading a fresh ad, and then checks the flags left by the previous
     * ad. The flags were set by the old instance's listener before the pause, so replacing
     * mkFullScreen first does not lose them.
     */
    @Override
    public void onResume(){
        super.onResume();
        loadPendingMatchesInfo(getView());

        mkFullScreen = new MKFullScreen(getNMXActivity());

        //start ad loading
        NMXApp.getInstance().getAnalyticsHelper().logEvent("adv", "begin_load_interstitial",
                getString(getScreenNameResourceId()));
        // The listener only records events. Coins are granted later, when the fragment resumes
        // after the ad closes or the player returns from outside the app.
        mkFullScreen.setListener(new MKFullScreenListener() {
            @Override
            public void onAdOpened() {
                super.onAdOpened();
                adOpened = true;
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                adClicked = true;

            }
        });

        mkFullScreen.loadAd(getString(R.string.mia_slot_id));

        // Example: tap coins, confirm (adShown), the ad opens (adOpened) and its link leaves the
        // app (adClicked), so coins are granted on return. If the player opened the ad but did not
        // leave, the else branch shows the sorry message. adClicked alone grants coins even
        // without adShown.
        if (adClicked) {
            NMXApp.getInstance().getAnalyticsHelper().logEvent("credits", "gain_credits",
                    "interstitial_clicked");
            getNMXActivity().increaseCoin(getNMXActivity().getConfigManager().getValue("COINS_FREE"));

        } else if (adOpened && adShown) {
            NMXApp.getInstance().getAnalyticsHelper().logEvent("credits", "gain_credits",
                    "interstitial_not_clicked");
            new AlertDialog.Builder(getNMXActivity())
                    .setMessage(R.string.sorry)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();

        }

        // getView can be null here, and the coin text is refreshed after any increaseCoin so it
        // shows the new balance.
        if (getView() != null) {
            TextView coinsTextView = (TextView) getView().findViewById(R.id.tv__coins);
            coinsTextView.setText(getString(R.string.coins_pattern, getNMXActivity().getCoin()));

        }

        // Resetting the flags stops the same ad session from granting coins or showing the message
        // again on later resumes.
        adClicked = false;
        adOpened = false;
        adShown = false;

    }


    /**
     * Also used as the analytics label for ad events on this screen.
     */
    @Override
    protected int getScreenNameResourceId() {
        return R.string.screen__pending_matches;
    }

    /**
     * Runs after findRandomGame's match request completes, whatever the result. The null check
     * covers results that arrive before the button has ever created the dialog.
     */
    @Override
    public void onResult(TurnBasedMultiplayer.InitiateMatchResult result) {
        super.onResult(result);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * The signed-in player's participant id in the match.
     */
    private String getCurrentPlayerId(TurnBasedMatch match) {
        // getOpponentId compares each participant id against this value, which is recomputed on
        // every call.
        return match.getParticipantId(getNMXActivity().getCurrentPlayer().getPlayerId());
    }

    /**
     * Returns the first participant id that is not the player's own, or null if every id is the
     * player's. Example: ids [p_1, p_2] with the player as p_1 gives p_2. In a two-player match
     * this is the other player.
     */
    private String getOpponentId(TurnBasedMatch match) {

        for (String participantId : match.getParticipantIds()) {
            if (!participantId.equals(getCurrentPlayerId(match))) {
                return participantId;
            }
        }
        return null;
    }

    /**
     * Always goes back to the online game menu and reports the press as handled, whatever the
     * argument.
     */
    @Override
    public boolean onBackPressed(boolean ignore) {
        getNMXActivity().showOnlineGameMenuFragment();
        return true;
    }

    /**
     * Each match update rebuilds all sections from a fresh load instead of patching the single
     * match.
     */
    @Override
    public void onTurnBasedMatchReceived(TurnBasedMatch turnBasedMatch) {
        super.onTurnBasedMatchReceived(turnBasedMatch);
        loadPendingMatchesInfo(getView());
    }

    @Override
    public void onTurnBasedMatchRemoved(String s) {
        super.onTurnBasedMatchRemoved(s);
        loadPendingMatchesInfo(getView());
    }

    /**
     * Invitation changes also reload everything, because invitations come from the same load as
     * matches.
     */
    @Override
    public void onInvitationReceived(Invitation invitation) {
        super.onInvitationReceived(invitation);
        loadPendingMatchesInfo(getView());
    }

    @Override
    public void onInvitationRemoved(String s) {
        super.onInvitationRemoved(s);
        loadPendingMatchesInfo(getView());
    }

    /**
     * view is captured for the async callback. If it is null when the result arrives, the
     * containers are still emptied but the setup methods add nothing.
     */
    private void loadPendingMatchesInfo(final View view) {

        Games.TurnBasedMultiplayer.loadMatchesByStatus(getApiClient(), 0,
                TurnBasedMatch.MATCH_TURN_STATUS_ALL).setResultCallback(
                new ResultCallback<TurnBasedMultiplayer.LoadMatchesResult>() {
                    @Override
                    public void onResult(TurnBasedMultiplayer.LoadMatchesResult loadMatchesResult) {
                        // All five containers are cleared before the status is checked, so an
                        // error leaves them empty. Their visibility keeps whatever the previous
                        // load set.
                        yourTurnLinearLayout.removeAllViews();
                        opponentTurnLinearLayout.removeAllViews();
                        matchCompletedLinearLayout.removeAllViews();
                        invitationsLinearLayout.removeAllViews();
                        goneMatchesLinearLayout.removeAllViews();
                        // The error dialog appears only when the load failed and no match buffer
                        // came back. A failed status that still carries matches is rendered
                        // normally.
                        if(!loadMatchesResult.getStatus().isSuccess() && loadMatchesResult.getMatches() == null){
                            new AlertDialog.Builder(getNMXActivity())
                                    .setTitle(R.string.error)
                                    .setMessage(R.string.load_match_error_message)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        } else {
                            // The order matters. setupMyTurnView fills matchCompletedLinearLayout
                            // and sets its visibility, and setupCompletedView fills only the
                            // separate gone container.
                            setupMyTurnView(loadMatchesResult,view);
                            setupTheirTurnView(loadMatchesResult, view);
                            setupInvitationsView(loadMatchesResult, view);
                            setupCompletedView(loadMatchesResult, view);
                        }
                    }
                });
    }

    /**
     * Rows are built only for matches with status MATCH_STATUS_COMPLETE and non-empty data. The
     * section and its header are hidden when none qualify.
     */
    private void setupCompletedView(TurnBasedMultiplayer.LoadMatchesResult loadMatchesResult, final View view) {
        if(view != null) {
            for (final TurnBasedMatch match : loadMatchesResult.getMatches().getCompletedMatches()) {
                if (match.getStatus() == TurnBasedMatch.MATCH_STATUS_COMPLETE) {
                    // Match data is JSON text for NMXGameData, and empty or missing data cannot be
                    // parsed, so such matches get no row.
                    if (match.getData() != null && match.getData().length > 0) {
                        final NMXGameData data = new Gson().fromJson(new String(match.getData()), NMXGameData.class);
                        String playerId = getOpponentId(match);
                        View matchView = LayoutInflater.from(getNMXActivity()).inflate(R.layout.item__your_turn,
                                goneMatchesLinearLayout, false);
                        TextView playerNameTextView = (TextView) matchView.findViewById(R.id.tv__participant);
                        final ImageView imageView = (ImageView) matchView.findViewById(R.id.iv__player);
                        // The placeholder is set first so the row has an avatar while the image
                        // loads. The loader also falls back to the placeholder resource.
                        if (placeHolder != null) {
                            imageView.setImageBitmap(placeHolder);
                        }

                        // With no opponent id, the row keeps the placeholder and the layout's
                        // default name text.
                        if (playerId != null) {
                            final Participant participant = match.getParticipant(playerId);

                            playerNameTextView.setText(participant.getDisplayName());
                            // The icon loads asynchronously, and only a BitmapDrawable is rounded
                            // into the row's ImageView. Any other drawable leaves the placeholder
                            // in place.
                            ImageManager.create(getNMXActivity()).loadImage(new ImageManager.OnImageLoadedListener() {
                                @Override
                                public void onImageLoaded(Uri uri, Drawable drawable, boolean b) {
                                    if (drawable != null && drawable instanceof BitmapDrawable) {
                                        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                                        NMXUtils.setRoundedBitmap(imageView, bitmapDrawable.getBitmap());
                                    }

                                }
                            }, participant.getIconImageUri(), R.drawable.player_placeholder);
                        }

                        matchView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                getNMXActivity().getSoundManager().playSound(R.raw.button_click);
                                // Opens the detail screen with the parsed data captured when the
                                // row was built, not with a fresh copy of the match.
                                getNMXActivity().showMatchDetailFragment(data, NMXMatchDetailFragment.MATCH_STATUS_COMPLETED
                                        , match.getMatchId(), NMXArgs.VAL__TOURNAMENT_DELTA_NULL);
                            }
                        });

                        goneMatchesLinearLayout.addView(matchView);
                    }
                }
            }

            // The header view is shown or hidden together with the container so an empty section
            // leaves no title behind.
            if (goneMatchesLinearLayout.getChildCount() == 0) {
                goneMatchesLinearLayout.setVisibility(View.GONE);
                view.findViewById(R.id.tv__match_gone).setVisibility(View.GONE);
            } else {
                goneMatchesLinearLayout.setVisibility(View.VISIBLE);
                view.findViewById(R.id.tv__match_gone).setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Makes two passes over the my-turn matches. The first counts those with data to choose
     * placeholder or list. The second sorts each match into the your-turn list or the finished
     * list by its match number.
     */
    private void setupMyTurnView(TurnBasedMultiplayer.LoadMatchesResult loadMatchesResult, final View view) {
        if(view != null) {
            int count = 0; // my-turn matches that carry game data
            for (final TurnBasedMatch match : loadMatchesResult.getMatches().getMyTurnMatches()) {
                if (match.getData() != null && match.getData().length > 0) {
                    count++;
                }
            }

            // When count is 0 the completed section, emptied before this ran, is hidden too.
            if (count == 0) {
                // yourTurnLinearLayout's own visibility is never changed here. Only the
                // placeholder beside it toggles.
                yourTurnPlaceHolderLinearLayout.setVisibility(View.VISIBLE);
                matchCompletedLinearLayout.setVisibility(View.GONE);
                view.findViewById(R.id.tv__match_completed).setVisibility(View.GONE);
            } else {
                yourTurnPlaceHolderLinearLayout.setVisibility(View.GONE);
                for (final TurnBasedMatch match : loadMatchesResult.getMatches().getMyTurnMatches()) {
                    if (match.getData() != null && match.getData().length > 0) {



                        final NMXGameData data = new Gson().fromJson(new String(match.getData()), NMXGameData.class);
                        // A match still in play gets a your-turn row that opens as MY_TURN with
                        // the hi-res image. Otherwise it goes to the finished list, opening as
                        // COMPLETED with the icon image. For a limit of 3, match numbers 0 to 2
                        // land in your turn and 3 or more land in finished.
                        if (data.getMatchNumber() < NMXConfigHelper.MATCHES) {
                            //get Callee id:
                            String playerId = getOpponentId(match);

                            View matchView = LayoutInflater.from(getNMXActivity()).inflate(R.layout.item__your_turn,
                                    yourTurnLinearLayout, false);
                            TextView playerNameTextView = (TextView) matchView.findViewById(R.id.tv__participant);
                            final ImageView imageView = (ImageView) matchView.findViewById(R.id.iv__player);
                            if (placeHolder != null) {
                                imageView.setImageBitmap(placeHolder);
                            }

                            if (playerId != null) {
                                final Participant participant = match.getParticipant(playerId);

                                playerNameTextView.setText(participant.getDisplayName());
                                ImageManager.create(getNMXActivity()).loadImage(new ImageManager.OnImageLoadedListener() {
                                    @Override
                                    public void onImageLoaded(Uri uri, Drawable drawable, boolean b) {
                                        if (drawable != null && drawable instanceof BitmapDrawable) {
                                            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                                            NMXUtils.setRoundedBitmap(imageView, bitmapDrawable.getBitmap());
                                        }

                                    }
                                }, participant.getHiResImageUri(), R.drawable.player_placeholder);
                            }

                            matchView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    getNMXActivity().getSoundManager().playSound(R.raw.button_click);
                                    getNMXActivity().showMatchDetailFragment(data, NMXMatchDetailFragment.MATCH_STATUS_MY_TURN
                                            , match.getMatchId(), NMXArgs.VAL__TOURNAMENT_DELTA_NULL);
                                }
                            });

                            yourTurnLinearLayout.addView(matchView);

                        } else {
                            //get Callee id:
                            String playerId = getOpponentId(match);


                            View matchView = LayoutInflater.from(getNMXActivity()).inflate(R.layout.item__your_turn,
                                    yourTurnLinearLayout, false);
                            TextView playerNameTextView = (TextView) matchView.findViewById(R.id.tv__participant);
                            final ImageView imageView = (ImageView) matchView.findViewById(R.id.iv__player);
                            if (placeHolder != null) {
                                imageView.setImageBitmap(placeHolder);
                            }

                            if (playerId != null) {
                                final Participant participant = match.getParticipant(playerId);

                                playerNameTextView.setText(participant.getDisplayName());
                                ImageManager.create(getNMXActivity()).loadImage(new ImageManager.OnImageLoadedListener() {
                                    @Override
                                    public void onImageLoaded(Uri uri, Drawable drawable, boolean b) {
                                        if (drawable != null && drawable instanceof BitmapDrawable) {
                                            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                                            NMXUtils.setRoundedBitmap(imageView, bitmapDrawable.getBitmap());
                                        }

                                    }
                                }, participant.getIconImageUri(), R.drawable.player_placeholder);
                            }

                            matchView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    getNMXActivity().getSoundManager().playSound(R.raw.button_click);
                                    // The match is still on the player's turn at the platform
                                    // level, yet the screen treats it as completed because its
                                    // match number reached the limit.
                                    getNMXActivity().showMatchDetailFragment(data, NMXMatchDetailFragment.MATCH_STATUS_COMPLETED
                                            , match.getMatchId(), NMXArgs.VAL__TOURNAMENT_DELTA_NULL);
                                }
                            });

                            matchCompletedLinearLayout.addView(matchView);

                        }

                    }
                }

                // Runs after the second pass because only then is it known whether any my-turn
                // match reached the limit.
                if (matchCompletedLinearLayout.getChildCount() == 0) {
                    matchCompletedLinearLayout.setVisibility(View.GONE);
                    view.findViewById(R.id.tv__match_completed).setVisibility(View.GONE);
                } else {
                    matchCompletedLinearLayout.setVisibility(View.VISIBLE);
                    view.findViewById(R.id.tv__match_completed).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Visibility follows the raw count of their-turn matches, including ones without data. Those
     * matches get no row, so the section can show with a header and no entries.
     */
    private void setupTheirTurnView(TurnBasedMultiplayer.LoadMatchesResult loadMatchesResult, final View view) {
        if(view != null) {
            if (loadMatchesResult.getMatches().getTheirTurnMatches().getCount() == 0) {
                opponentTurnLinearLayout.setVisibility(View.GONE);
                view.findViewById(R.id.tv__opponent_turn).setVisibility(View.GONE);
            } else {
                opponentTurnLinearLayout.setVisibility(View.VISIBLE);
                view.findViewById(R.id.tv__opponent_turn).setVisibility(View.VISIBLE);

                for (final TurnBasedMatch match : loadMatchesResult.getMatches().getTheirTurnMatches()) {
                    // The row shows the match's description participant, not the id from
                    // getOpponentId as in the other match sections.
                    final Participant participant = match.getDescriptionParticipant();

                    View matchView = LayoutInflater.from(getNMXActivity()).inflate(R.layout.item__your_turn,
                            opponentTurnLinearLayout, false);
                    TextView playerNameTextView = (TextView) matchView.findViewById(R.id.tv__participant);
                    final ImageView imageView = (ImageView) matchView.findViewById(R.id.iv__player);
                    if (placeHolder != null) {
                        imageView.setImageBitmap(placeHolder);
                    }

                    // The row view is inflated for every match but added only when the data can be
                    // parsed. A null participant still gets a clickable row with the placeholder.
                    if (match.getData() != null && match.getData().length > 0) {
                        final NMXGameData data = new Gson().fromJson(new String(match.getData()), NMXGameData.class);
                        if (participant != null) {
                            playerNameTextView.setText(participant.getDisplayName());
                            ImageManager.create(getNMXActivity()).loadImage(new ImageManager.OnImageLoadedListener() {
                                @Override
                                public void onImageLoaded(Uri uri, Drawable drawable, boolean b) {
                                    if (drawable != null && drawable instanceof BitmapDrawable) {
                                        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                                        NMXUtils.setRoundedBitmap(imageView, bitmapDrawable.getBitmap());
                                    }

                                }
                            }, participant.getIconImageUri(), R.drawable.player_placeholder);
                        }

                        matchView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                getNMXActivity().getSoundManager().playSound(R.raw.button_click);
                                // Opened as THEIR_TURN, so the detail screen receives the state as
                                // last submitted by the player.
                                getNMXActivity().showMatchDetailFragment(data, NMXMatchDetailFragment.MATCH_STATUS_THEIR_TURN
                                        , match.getMatchId(), NMXArgs.VAL__TOURNAMENT_DELTA_NULL);
                            }
                        });

                        opponentTurnLinearLayout.addView(matchView);
                    }


                }
            }
        }
    }

    /**
     * Unlike the match sections, this one toggles only the placeholder. invitationsLinearLayout
     * stays visible and is simply empty when there are no invitations.
     */
    private void setupInvitationsView(TurnBasedMultiplayer.LoadMatchesResult loadMatchesResult, final View view) {
        if(view != null) {
            if (loadMatchesResult.getMatches().getInvitations().getCount() == 0) {
                invitationPlaceHolderLinearLayout.setVisibility(View.VISIBLE);
            } else {
                invitationPlaceHolderLinearLayout.setVisibility(View.GONE);
                for (final Invitation invitation : loadMatchesResult.getMatches().getInvitations()) {
                    // The inviter fills the row, and the click handler below reuses the same
                    // participant for the confirmation dialog.
                    final Participant participant = invitation.getInviter();


                    View matchView = LayoutInflater.from(getNMXActivity()).inflate(R.layout.item__your_turn,
                            invitationsLinearLayout, false);
                    TextView playerNameTextView = (TextView) matchView.findViewById(R.id.tv__participant);
                    final ImageView imageView = (ImageView) matchView.findViewById(R.id.iv__player);
                    if (placeHolder != null) {
                        imageView.setImageBitmap(placeHolder);
                    }

                    if (participant != null) {
                        playerNameTextView.setText(participant.getDisplayName());
                        ImageManager.create(getNMXActivity()).loadImage(new ImageManager.OnImageLoadedListener() {
                            @Override
                            public void onImageLoaded(Uri uri, Drawable drawable, boolean b) {
                                if (drawable != null && drawable instanceof BitmapDrawable) {
                                    BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                                    NMXUtils.setRoundedBitmap(imageView, bitmapDrawable.getBitmap());
                                }

                            }
                        }, participant.getIconImageUri(), R.drawable.player_placeholder);
                    }

                    matchView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getNMXActivity().getSoundManager().playSound(R.raw.button_click);
                            // Inflated with no parent because the AlertDialog hosts it. This local
                            // view hides the method's view parameter inside the handler.
                            View view = LayoutInflater.from(getNMXActivity()).inflate(R.layout.dialog_fragment__invitation, null);
                            final ImageView playerImageView = (ImageView) view.findViewById(R.id.iv__player);
                            if (placeHolder != null) {
                                playerImageView.setImageBitmap(placeHolder);
                            }
                            // The dialog loads its own copy of the inviter's icon into the
                            // dialog's ImageView, separate from the row's image.
                            ImageManager.create(getNMXActivity()).loadImage(new ImageManager.OnImageLoadedListener() {
                                @Override
                                public void onImageLoaded(Uri uri, Drawable drawable, boolean b) {
                                    if (drawable != null && drawable instanceof BitmapDrawable) {
                                        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                                        NMXUtils.setRoundedBitmap(playerImageView, bitmapDrawable.getBitmap());
                                    }
                                }
                            }, participant.getIconImageUri(), R.drawable.player_placeholder);
                            TextView playerNameTextView = (TextView) view.findViewById(R.id.tv__player_name);
                            playerNameTextView.setText(participant.getDisplayName());
                            new AlertDialog.Builder(getNMXActivity())
                                    .setView(view)
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // This local dialog hides the field, so the overridden
                                            // onResult does not touch it. It is dismissed only in
                                            // the accept callback below.
                                            final ProgressDialog progressDialog = new ProgressDialog(getNMXActivity());
                                            progressDialog.setCancelable(false);
                                            progressDialog.show();
                                            // Accepting on the platform is asynchronous. The
                                            // callback either opens the match or reports an error
                                            // and refreshes the list.
                                            Games.TurnBasedMultiplayer.acceptInvitation(getApiClient(), invitation.getInvitationId())
                                                    .setResultCallback(new ResultCallback<TurnBasedMultiplayer.InitiateMatchResult>() {
                                                        @Override
                                                        public void onResult(TurnBasedMultiplayer.InitiateMatchResult initiateMatchResult) {
                                                            progressDialog.dismiss();
                                                            // On any status other than STATUS_OK the progress
                                                            // dialog closes, an error shows and the list is
                                                            // loaded again.
                                                            if (initiateMatchResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
                                                                NMXGameData data;
                                                                // A freshly accepted match can have no data yet. In
                                                                // that case a new ONLINE game is built from the
                                                                // config manager instead of being parsed from JSON.
                                                                if (initiateMatchResult.getMatch().getData() == null) {
                                                                    data = NMXGameData.newGame(NMXGameData.NMXGameType.ONLINE, getNMXActivity().getConfigManager());
                                                                } else {
                                                                    data = new Gson().fromJson(new String(initiateMatchResult.getMatch().getData()), NMXGameData.class);
                                                                }
                                                                // The accepted match always opens as the player's
                                                                // turn, with the new or parsed data and the match id
                                                                // from the result.
                                                                getNMXActivity().showMatchDetailFragment(data, NMXMatchDetailFragment.MATCH_STATUS_MY_TURN, initiateMatchResult.getMatch().getMatchId(), NMXArgs.VAL__TOURNAMENT_DELTA_NULL);
                                                            } else {
                                                                showCreateMatchErrorDialog();
                                                                loadPendingMatchesInfo(getView());
                                                            }
                                                        }
                                                    });
                                        }
                                    })
                                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // The decline request is sent without a result
                                            // callback, and the list reloads right away without
                                            // waiting for it.
                                            Games.TurnBasedMultiplayer.declineInvitation(getApiClient(), invitation.getInvitationId());
                                            loadPendingMatchesInfo(getView());
                                        }
                                    })
                                    .show();
                        }
                    });

                    // Each invitation row is added whether or not the inviter is known. With an
                    // unknown inviter, the row keeps the placeholder and default text.
                    invitationsLinearLayout.addView(matchView);
                }

            }
        }

    }
}
