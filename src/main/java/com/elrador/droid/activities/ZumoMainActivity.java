/*
 * Runs the first-run setup flow: a one-time animated intro screen, a learn-more page, sign-in or
 * sign-up forms behind a terms screen, welcome screens and auto-upload setup, ending with the
 * launch of ZumoDashboardActivity. Every screen is built fresh by setContentViewId from a CREATE_*
 * id kept in mCurrentViewId, which is also saved and restored across recreation. Credentials go to
 * the Zumo service on background threads (SignInThreader, SignUpThreader, CheckServers), and
 * results come back through Handlers so screen changes happen on the UI thread. When
 * isBlurAvailable is set, sign-in instead reads account data by reflection in fetchCredentials,
 * validates the token through a broadcast, and dispatches on fetchCredPostponedType once the data
 * arrives. realStart does nothing until onZumoStart has marked the service connected, and
 * LastStepHandler picks the final step: the auto-upload screen, a no-server dialog, or the
 * dashboard.
 */
package com.elrador.droid.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.elrador.configuration.BrandSettings;
import com.elrador.configuration.BuildSettings;
import com.elrador.droid.R;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.ZumoDroidStandalone;
import com.elrador.droid.autoupload.fsm.FSMContext;
import com.elrador.droid.managers.DialogManager;
import com.elrador.droid.managers.InitializationManager;
import com.elrador.droid.managers.MenuManager;
import com.elrador.droid.services.IZumoServiceCallback;
import com.elrador.droid.services.UploadService;
import com.elrador.droid.utils.DeviceUtils;
import com.elrador.droid.utils.EmptyEditWatcher;
import com.elrador.droid.utils.FetchMediaCount;
import com.elrador.droid.utils.LogEvent;
import com.elrador.droid.views.SettingPreference;

import java.lang.reflect.Method;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang.StringUtils;

/**
 * getZumoService, onZumoCreate and onZumoStart come from ZumoActivity; this class overrides the
 * two hooks to resume postponed work and to start the flow once the service is bound.
 */
public class ZumoMainActivity extends ZumoActivity {
    /**
     * Tells the onPostExecute of fetchCredentials which handler to run once account data has been
     * read; INVALID makes it only store the data, and it is reset to INVALID after every dispatch.
     */
    private enum FetchCredentialType {
        STARTUP,
        SIGNIN,
        RESIGNIN,
        RECEIVER,
        INVALID
    }

    private static final String         TAG                 = ZumoMainActivity.class.getSimpleName();

    /**
     * Screen ids for setContentViewId and mCurrentViewId; onZumoCreate tests mCurrentViewId <=
     * CREATE_INTRO_1, so the first intro screen must keep the lowest id.
     */
    private static final int            CREATE_INTRO_1      = 1;
    private static final int            CREATE_INTRO_2      = 2;
    private static final int            CREATE_LEGAL_SIGNIN = 3;
    private static final int            CREATE_LEGAL_NEW    = 4;
    private static final int            CREATE_SIGNIN       = 5;
    private static final int            CREATE_SIGNUP       = 6;
    private static final int            CREATE_WELCOME      = 7;
    private static final int            CREATE_WELCOME_MCA  = 8;
    private static final int            CREATE_INTRO_LEARN  = 10;
    private static final int            CREATE_AUTOUPLOAD   = 11;

    private static final int            MENU_CHANGE_USER    = Menu.FIRST;

    /**
     * What codes posted by SignInThreader (1 to 3) to SignInHandler and by SignUpThreader (4 to 6)
     * to SignUpHandler.
     */
    private static final int            MSG_SIGN_IN_SUCCEED = 1;
    private static final int            MSG_SIGN_IN_FAIL    = 2;
    private static final int            MSG_OFFLINE         = 3;
    private static final int            MSG_SIGN_UP_SUCCEED = 4;
    private static final int            MSG_SIGN_UP_FAIL    = 5;
    private static final int            MSG_SIGN_UP_OFFLINE = 6;

    private LayoutInflater              mLayoutInflater;
    /**
     * mPrevCurrentViewId is set to CREATE_INTRO_LEARN when leaving the learn-more page, so that
     * Back on the second intro screen returns there instead of to the splash.
     */
    private int                         mCurrentViewId;
    private int                         mPrevCurrentViewId;
    /**
     * The view now installed; handlers and listeners look up form fields and the keyboard window
     * token through it, so it must match mCurrentViewId.
     */
    View                                mCurrentView;
    private SignInHandler               mSignInHandler;
    private SignUpHandler               mSignUpHandler;
    /**
     * Created with the activity so auto-upload and welcome callbacks can post to it before
     * realStart runs; onDestroy sets it to null, and mHandler checks for that.
     */
    private LastStepHandler             mLastStepHandler    = new LastStepHandler();
    /**
     * Becomes true once the remote setup check has succeeded with a set-up user; it lets the
     * welcome Next button skip a second check and steers LastStepHandler to the auto-upload
     * screen.
     */
    private boolean                     hasSeenServer       = false;
    /**
     * Set only by onZumoStart; realStart returns at once while it is false, so the service-started
     * broadcast cannot run the flow before the service is bound.
     */
    private boolean                     hasZumoServiceConnected = false;
    private Handler                     mSplashTimerHandler = new Handler();

    /**
     * Guards startTabActivity under the activity lock so the dashboard is launched at most once
     * per instance.
     */
    private boolean                     hasStartedTabActivity = false;
    /**
     * Tracks whether the indeterminate progress dialog is up, so dismissProgress only asks
     * DialogManager to dismiss a dialog that showProgress opened.
     */
    private boolean                     showingProgress     = false;
    /**
     * Account data copied in by fetchCredentials; hasCredentials needs all four non-null, and
     * getWelcomeView and promptHelpDialog also read and overwrite email.
     */
    private String                      hostname            = null;
    private String                      email               = null;
    private String                      acctId              = null;
    private String                      token               = null;
    private boolean                     tokenValid          = false;
    /**
     * Set in onCreate when the standalone app reports the external account service;
     * fetchCredentials clears it again if any reflective lookup fails, which sends later taps down
     * the plain sign-in path.
     */
    private boolean                     isBlurAvailable     = false;
    private boolean                     isBlurMotoCastAvailable = false;
    /**
     * Counts of existing images and videos from fetchUploadCounts, read by promptUpload to word
     * the upload question.
     */
    private int                         imageItems          = 0;
    private int                         videoItems          = 0;
    /**
     * Set when the auto-upload choice is finished; it blocks the no-server dialog in
     * LastStepHandler and is passed to the dashboard as SETUP_DONE.
     */
    private boolean                     isUploadSetupDone   = false;

    /**
     * Set when account data arrives before the service is available; onZumoCreate then starts the
     * token sign-in it could not start earlier.
     */
    private boolean                     mSignInPostponed = false;
    /**
     * Set by getWelcomeView when the service gives no email; onZumoCreate then rebuilds the
     * current screen.
     */
    private boolean                     mWelcomeViewPostponed = false;
    private ZumoMainActivity.FetchCredentialType fetchCredPostponedType = ZumoMainActivity.FetchCredentialType.INVALID;

    /**
     * Animation timings in milliseconds; levelMax is the top of the Drawable level range (0 to
     * 10000), the end value of the level animators.
     */
    private final long durationPause00 = 100;
    private final long durationPause01 = 100;
    private final long durationPause02 = 500;
    private final long durationPause03 = 333;
    private final long durationBG = 230;
    private final long durationTitleIn = 400;
    private final long durationTitleOut = 333;
    private final long durationTitleStripe = 333;
    private final long durationText = 333;
    private final long durationButton = 333;
    private final int levelMax = 10000;
    /**
     * isSplashScreenAnimationShown makes the splash animation play once per instance;
     * isAnimationHappening keeps setContentViewId from reinstalling the intro view while it plays.
     */
    private boolean isSplashScreenAnimationShown = false;
    private boolean isAnimationHappening = false;
    /**
     * Views of the first intro screen, cached by getIntroScreen1 for the animators and cleared by
     * cleanupAnimationViews.
     */
    private View introScreen1;
    private View bgImage;
    private View topTitleTextH;
    private View topTitleTextV;
    private View topTitleStripe;
    private View topTitle;
    private View bottomTitle;
    private View infoText;
    private View learnMoreButton;
    private View getStartedButton;
    /**
     * Kept in a field so the FetchMediaCount callback can hand the same object to updateServer.
     */
    private FetchMediaCount mFetchCount  = null;
    /**
     * Parallel arrays filled by updateServer: the item picked at index i in the chooser dialog
     * selects the id at index i.
     */
    private CharSequence[] mServerNames = null;
    private CharSequence[] mServerIds = null;

    /**
     * Dismisses any dialog it opened earlier first, so at most one progress dialog is tracked by
     * showingProgress.
     */
    private synchronized void showProgress(int titleId) {
        dismissProgress();
        DialogManager.setMessage(this, titleId);
        DialogManager.showDialog(this, DialogManager.DialogType.INDETERMINATE_PROGRESS);

        showingProgress = true;
    }

    private synchronized void dismissProgress() {
        if (showingProgress) {
            DialogManager.dismissDialog(this, DialogManager.DialogType.INDETERMINATE_PROGRESS);
            showingProgress = false;
        }
    }

    /**
     * Shown through mHandler message 1 when the user cancels the no-server dialog; a blank Message
     * clears the DialogManager text so the inflated layout carries the body, formatted with the
     * current email.
     */
    private void promptHelpDialog() {
        DialogManager.setTitle(this, R.string.lets_try_again);
        DialogManager.setMessage(new Message());
        AlertDialog dialog = (AlertDialog) DialogManager.createDialog(this, DialogManager.DialogType.ALERT.ordinal());
        android.view.LayoutInflater inflater = ZumoMainActivity.this.getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.blur_autoupload_success_dailog, null);

        TextView text = (TextView) dialoglayout.findViewById(R.id.msg_gsync_completed);
        text.setText(Html.fromHtml(getString(R.string.alert_dialog_body_body, email)));

        dialog.setView(dialoglayout);

        dialog.show();
        // Window flags and button text are changed only after show, because an AlertDialog creates
        // its buttons while it is shown and getButton returns null before that.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                                                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Button button = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        button.setText(R.string.gsync_blur_help_dialog);
        button.setTextColor(getResources().getColor(R.color.zumo_background_menu_item_normal));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set on the application context before super.onCreate, and
        // requestWindowFeature runs before any setContentView, as the platform requires.
        getApplicationContext().setTheme(R.style.blurMCTheme);
        super.onCreate(savedInstanceState);
        synchronized(this) {
            hasStartedTabActivity = false;
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // mCurrentViewId must be restored here, before onZumoCreate or realStart read it.
        restoreSavedInstanceState(savedInstanceState);
        ZumoDroid.logStorageUsageStats();
        ZumoDroid.logMemoryUsageStats();

        initializeSettings();
        ZumoDroid zumoDroidIns = ZumoDroid.getInstance();
        if(zumoDroidIns instanceof ZumoDroidStandalone) {
            ((ZumoDroidStandalone)zumoDroidIns).startListeningToSigninStatus();
        }

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.blur_title_bar);

        mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        loadSharedPreference();

        // On a standalone build with the external account service, the flag is set and account
        // data is read at once; fetchCredPostponedType is still INVALID here, so the fetch only
        // stores the values for a later tap.
        if(zumoDroidIns instanceof ZumoDroidStandalone &&
                ((ZumoDroidStandalone)zumoDroidIns).isBlurAvailable()) {
            ((ZumoDroidStandalone)zumoDroidIns).startListeningForBlurAccountUpdate();
            isBlurAvailable = true;
            //if blur account exists
            fetchCredentials();
        }
        // On a non-standalone build no action is added, so mOnServiceStarted is registered but
        // never matches anything.
        IntentFilter filter = new IntentFilter();

        if(zumoDroidIns instanceof ZumoDroidStandalone) {
            filter.addAction(((ZumoDroidStandalone)zumoDroidIns).getServiceStatusChangedNotification());
        }
        registerReceiver(mOnServiceStarted, new IntentFilter(filter));

        hasSeenServer = false;
        hasZumoServiceConnected = false;
        mSplashTimerHandler = new Handler();
    }

    /**
     * Called from several paths (the receiver itself, onZumoCreate, onDestroy); unregisterReceiver
     * throws for a receiver that is not registered, so the exception is swallowed to allow repeat
     * calls.
     */
    private void removeServiceStartedListener() {
        try {
            unregisterReceiver(mOnServiceStarted);
        } catch(Exception e) {}
    }

    /**
     * Waits for the service-status broadcast with serviceStarted set to true, then unregisters
     * itself and tries realStart; realStart still returns unless onZumoStart has already run.
     */
    private BroadcastReceiver mOnServiceStarted = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            Log.i(TAG, "mOnServiceStarted received intent: " + intent);
            Context context1 = ZumoDroid.getInstance();
            // The cast to ZumoDroidStandalone relies on this receiver having an action only on
            // standalone builds.
            if (intent != null && intent.getAction().equals(((ZumoDroidStandalone)context1).getServiceStatusChangedNotification())) {
                if (intent.hasExtra("com.motorola.motocast.status.serviceStarted")) {
                    boolean serviceStarted = intent.getBooleanExtra("com.motorola.motocast.status.serviceStarted", false);
                    Log.i(TAG, "mOnServiceStarted received Service Started: " + serviceStarted);
                    if (serviceStarted) {
                        removeServiceStartedListener();
                        realStart();
                    }
                }
            }
        }
    };

    /**
     * Resumes the flow when the base class reports the service: it first signs out a service user
     * whose external account is gone, then runs whichever step was postponed.
     */
    @Override
    protected void onZumoCreate() {
        if (isFinishing()) {
            return;
        }

        try {
            if(isBlurAvailable) {
                isBlurMotoCastAvailable = isBlurMotoCastActSetup();
                // An external account count other than one while the service still has a set-up
                // user means the account was removed; preferences are cleared, sign-out runs off
                // the UI thread, and postponed steps are dropped.
                if (!isBlurMotoCastAvailable && getZumoService().isUserSetup()) {
                    ZumoDroid zumoDroidIns = ZumoDroid.getInstance();
                    try {
                        if(zumoDroidIns instanceof ZumoDroidStandalone) {
                            ((ZumoDroidStandalone)zumoDroidIns).stopListeningToSigninStatus();
                        }
                    } catch(Exception e) {
                        // ignore //
                    }
                    SettingPreference.clearAllDefaultPreferences(this);

                    Thread thread = new Thread(new SignOutThreader());
                    thread.start();
                    mSignInPostponed = false;
                    mWelcomeViewPostponed = false;
                }
            }
            getZumoService().refreshConnections();
            // Order of precedence: a postponed token sign-in, then a postponed welcome screen,
            // then the normal start.
            if (mSignInPostponed) {
                invokeSignInThread();
            }
            else if (mWelcomeViewPostponed) {
                setContentViewId(mCurrentViewId);
            }
            else {
                // On the splash screen the flow starts only if the service already runs; otherwise
                // mOnServiceStarted starts it later. A restored later screen is rebuilt directly.
                if (mCurrentViewId <= CREATE_INTRO_1) {
                    if (getZumoService().isStarted()) {
                        removeServiceStartedListener();
                        realStart();
                    }
                } else {
                    setContentViewId(mCurrentViewId);
                }
            }
        } catch (Exception e) {
            // ignore //
        }
    }


    @Override
    protected void onZumoStart() {
        // The flag must be set before realStart, whose first check returns early while it is
        // false.
        hasZumoServiceConnected = true;
        realStart();
    }

    /**
     * Settings initialization runs on a background thread and nothing here waits for it to finish.
     */
    private void initializeSettings() {

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... arg0) {
                InitializationManager.initializeSettings(ZumoMainActivity.this);
                return null;
            }
        };
        task.execute();
    }

    private void loadSharedPreference() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... arg0) {
                // The returned value is discarded; this only performs the read off the UI thread.
                SettingPreference.getBoolPreference(ZumoMainActivity.this, "REMEMBER_AUTO_UPLOAD_SETUP");
                return null;
            }

        };
        task.execute();
    }

    /**
     * Chooses the first screen from the service state; it may be entered from onZumoStart,
     * onZumoCreate and the service-started broadcast.
     */
    private void realStart() {

        synchronized (this) {
            if(!hasZumoServiceConnected) {
                return;
            }

            if(mSplashTimerHandler != null) {
                // Drops any pending callbacks on the splash timer now that the real flow is
                // starting.
                mSplashTimerHandler.removeCallbacksAndMessages(null);
            }

        }

        // checkIfSupportedDevice shows its own blocking dialog when it returns false, so nothing
        // else is shown after it.
        if (isFinishing() || !checkIfSupportedDevice() || getZumoService() == null) {
            return;
        }

        if(isBlurAvailable) {
            isBlurMotoCastAvailable = isBlurMotoCastActSetup();
        }

        try {
            if(!getZumoService().isStarted()) {
                return;
            }

            // External account missing while the service still has a set-up user: sign out in the
            // background, then fall through to show the saved screen.
            if(isBlurAvailable && !isBlurMotoCastAvailable) {
                if (isBlurAvailable && getZumoService().isUserSetup()) {
                    Thread thread = new Thread(new SignOutThreader());
                    thread.start();
                }
            } else if (getZumoService().isUserSetup() &&
                    !SettingPreference.getBoolPreference(ZumoMainActivity.this, "REMEMBER_AUTO_UPLOAD_SETUP")) {
                mCurrentViewId = CREATE_AUTOUPLOAD;
                setContentViewId(mCurrentViewId);
            } else if (getZumoService().isUserSetup()) {
                //Start the dashboard if user has already setup the account.
                startTabActivity();
                return;
            }
            else if (getZumoService().isAuthenticated()) {
                mCurrentViewId = CREATE_WELCOME_MCA;
                setContentViewId(mCurrentViewId);
                return;
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Error checking authenication status", e);
        }

        // The sign handlers are created only here; SignInThreader and SignUpThreader drop their
        // result while these fields are still null.
        setContentViewId(mCurrentViewId);

        mSignInHandler = new SignInHandler();
        mSignUpHandler = new SignUpHandler();
    }

    /**
     * Builds and installs the screen for viewId, sets its orientation, and returns the new view so
     * callers can reach its fields; it returns null for the splash screen and when the welcome
     * screen cannot be built yet.
     */
    private View setContentViewId(int viewId) {
        View view = null;
        switch (viewId) {
            case CREATE_INTRO_2:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                view = getIntroScreen2();
                setContentView(view);
                mCurrentView = view;
                mCurrentViewId = viewId;
                break;

            case CREATE_LEGAL_SIGNIN:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                view = getLegalView(true);
                setContentView(view);
                mCurrentView = view;
                mCurrentViewId = viewId;
                break;

            case CREATE_LEGAL_NEW:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                view = getLegalView(false);
                setContentView(view);
                mCurrentView = view;
                mCurrentViewId = viewId;
                break;

            case CREATE_SIGNIN:
                // The two form screens follow the sensor orientation; every other screen is locked
                // to portrait.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                view = getSignInView();
                setContentView(view);
                mCurrentView = view;
                mCurrentViewId = viewId;
                break;

            case CREATE_SIGNUP:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                view = getSignUpView();
                setContentView(view);
                mCurrentView = view;
                mCurrentViewId = viewId;
                break;

            case CREATE_WELCOME:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                view = getSignUpWelcomeView();
                setContentView(view);
                mCurrentView = view;
                mCurrentViewId = viewId;
                break;

            case CREATE_WELCOME_MCA:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                view = getWelcomeView();
                // A null view leaves mCurrentView and mCurrentViewId unchanged; getWelcomeView has
                // set mWelcomeViewPostponed so onZumoCreate can try again.
                if (view == null) {
                    // Do not start animation if no view
                    return view;
                }
                setContentView(view);
                mCurrentView = view;
                mCurrentViewId = viewId;
                break;

            case CREATE_INTRO_LEARN:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                view = getIntroLearnMore();
                setContentView(view);
                mCurrentView = view;
                mCurrentViewId = viewId;
                break;

            case CREATE_AUTOUPLOAD:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                view = getIntroAutoUploadView();
                setContentView(view);
                mCurrentView = view;
                mCurrentViewId = viewId;
                break;

            // The splash view is cached, not rebuilt; while its animation runs the content view is
            // not reset, so the animated views stay on screen.
            case CREATE_INTRO_1:
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                mCurrentViewId = viewId;
                mCurrentView = getIntroScreen1();
                if (!isAnimationHappening) {
                    setContentView(mCurrentView);
                    doAnimation();
                }
                break;

        }

        return view;
    }

    /**
     * Exponential ease-out: t = 0 gives 0, t = 0.1 gives 0.5, t = 0.5 gives 1 - 1/32, about 0.969,
     * and t = 1 gives 1 - 1/1024, about 0.999, so most motion happens early.
     */
    private class customEaseIn implements TimeInterpolator {
        @Override
        public float getInterpolation (float t) {
            return (1.0f - (float)Math.pow(2.0f,-10.0f*t));
        }
    }


    /**
     * Inflates the splash layout once and caches its parts for doAnimation; both buttons clear
     * that cache before leaving, so a later visit inflates a fresh copy.
     */
    private View getIntroScreen1() {

        if (introScreen1 == null) {
            introScreen1 = mLayoutInflater.inflate(R.layout.blur_select_intro_activity, null);
            bgImage = introScreen1.findViewById(R.id.background);
            topTitleTextH = introScreen1.findViewById(R.id.topTextH);
            topTitleTextV = introScreen1.findViewById(R.id.topTextV);
            topTitleStripe = introScreen1.findViewById(R.id.topDot);
            topTitle = introScreen1.findViewById(R.id.topText);
            bottomTitle = introScreen1.findViewById(R.id.bottomText);
            infoText = introScreen1.findViewById(R.id.intoText);
            learnMoreButton = introScreen1.findViewById(R.id.learnMoreButton);
            getStartedButton = introScreen1.findViewById(R.id.intro_next);

            // setup click listeners
            getStartedButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    cleanupAnimationViews();
                    callBlurSSOOrMotocast();
                }
            });
            learnMoreButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    cleanupAnimationViews();
                    setContentViewId(CREATE_INTRO_LEARN);
                    mCurrentViewId = CREATE_INTRO_LEARN;
                }
            });

        }

        return introScreen1;
    }

    /**
     * Puts the splash views into the animation's start state: horizontal title shown, vertical
     * title and bottom title hidden, faded parts at alpha 0, and the level drawables at 0, the
     * value their animators start from.
     */
    private void ResetLayout() {
        topTitle.setVisibility(View.VISIBLE);
        topTitleTextH.setVisibility(View.VISIBLE);
        topTitleTextV.setVisibility(View.INVISIBLE);
        topTitleStripe.setVisibility(View.VISIBLE);
        bottomTitle.setVisibility(View.INVISIBLE);
        bgImage.setAlpha(0.0f);
        infoText.setAlpha(0.0f);
        learnMoreButton.setAlpha(0.0f);
        getStartedButton.setAlpha(0.0f);
        ((ImageView)topTitleTextH).getDrawable().setLevel(0);
        ((ImageView)topTitleTextV).getDrawable().setLevel(0);
        ((ImageView)topTitleStripe).getDrawable().setLevel(0);
    }

    /**
     * Plays the splash sequence once; on later calls it only sets the stripe drawable to its full
     * level so the returning screen shows the end state.
     */
    private void doAnimation() {
        if (!isSplashScreenAnimationShown) {
            isSplashScreenAnimationShown = true;
            isAnimationHappening = true;
            ResetLayout();
            //animation

            AnimatorSet animSet = new AnimatorSet();
            ValueAnimator backgroundAnim = ObjectAnimator.ofFloat(bgImage, "alpha", 0f, 1f);
            backgroundAnim.setDuration(durationBG);

            ValueAnimator topTextAnim = ObjectAnimator.ofInt(((ImageView)topTitleTextH).getDrawable(), "level", 0, levelMax);
            topTextAnim.setDuration(durationTitleIn);
            ((ObjectAnimator)topTextAnim).setInterpolator(new customEaseIn());
            // Each play(x).after(prev) starts x when prev ends. Builder.after(delay) adds a delay
            // animator with no predecessor, so it starts with the set, and x waits for both that
            // delay and prev.
            animSet.play(topTextAnim).after(backgroundAnim);
            // adjust layout now that things are invisible
            ((ObjectAnimator)topTextAnim).addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Do nothing if the exception comes, on the off chance that when this code runs
                    // it is after onDestroy has cleaned everything up
                    try {
                        topTitleTextH.setVisibility(View.INVISIBLE);
                        ((ImageView)topTitleTextV).getDrawable().setLevel(levelMax);
                        topTitleTextV.setVisibility(View.VISIBLE);
                        bottomTitle.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        // Do nothing
                    }
                }
            });

            ValueAnimator topTextAnimv = ObjectAnimator.ofInt(((ImageView)topTitleTextV).getDrawable(), "level", levelMax, 0);
            topTextAnimv.setDuration(durationTitleOut);
            ((ObjectAnimator)topTextAnimv).setInterpolator(new customEaseIn());
            // Worked timeline: background 0 to 230 ms, horizontal title 230 to 630, vertical title
            // 630 to 963, stripe 963 to 1296, info text 1296 to 1629, both buttons 1629 to 1962;
            // the 100, 500 and 333 ms delays end before their predecessors do.
            animSet.play(topTextAnimv).after(durationPause00).after(topTextAnim);
            // adjust layout now that things are invisible
            ((ObjectAnimator)topTextAnimv).addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Do nothing if the exception comes, on the off chance that when this code runs
                    // it is after onDestroy has cleaned everything up
                    try {
                        topTitleTextH.setVisibility(View.INVISIBLE);
                        ((ImageView)topTitleTextV).getDrawable().setLevel(0);
                        topTitleTextV.setVisibility(View.INVISIBLE);
                    } catch (Exception e) {
                        // Do nothing
                    }
                }
            });
            ValueAnimator topTextStripeAnim = ObjectAnimator.ofInt(((ImageView)topTitleStripe).getDrawable(), "level", 0, levelMax);
            topTextStripeAnim.setDuration(durationTitleStripe);
            ((ObjectAnimator)topTextStripeAnim).setInterpolator(new customEaseIn());
            animSet.play(topTextStripeAnim).after(durationPause00).after(topTextAnimv);

            ValueAnimator infoTextAnim = ObjectAnimator.ofFloat(infoText, "alpha", 0f, 1f);
            infoTextAnim.setDuration(durationText);
            ((ObjectAnimator)infoTextAnim).setInterpolator(new customEaseIn());
            animSet.play(infoTextAnim).after(durationPause02).after(topTextStripeAnim);

            // The animator named getStartedAnim fades learnMoreButton and learnMoreAnim fades
            // getStartedButton; both start together, so the pair fades in at once.
            ValueAnimator getStartedAnim = ObjectAnimator.ofFloat(learnMoreButton, "alpha", 0f, 1f);
            getStartedAnim.setDuration(durationButton);
            ((ObjectAnimator)getStartedAnim).setInterpolator(new customEaseIn());
            animSet.play(getStartedAnim).after(durationPause03).after(infoTextAnim);

            ValueAnimator learnMoreAnim = ObjectAnimator.ofFloat(getStartedButton, "alpha", 0f, 1f);
            learnMoreAnim.setDuration(durationButton);
            ((ObjectAnimator)learnMoreAnim).setInterpolator(new customEaseIn());
            animSet.play(learnMoreAnim).after(durationPause03).after(infoTextAnim);
            ((ObjectAnimator)learnMoreAnim).addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Clearing the flag here, at the end of the last animator, lets
                    // setContentViewId install the splash view again.
                    isAnimationHappening = false;
                }
            });

            animSet.start();

        } else {
            ((ImageView)topTitleStripe).getDrawable().setLevel(levelMax);
        }
    }

    /**
     * Called before leaving the splash screen and from onDestroy; animation listeners that fire
     * afterwards meet null fields, which their try blocks absorb.
     */
    private void cleanupAnimationViews() {
        introScreen1 = null;
        bgImage = null;
        topTitle = null;
        topTitleTextH = null;
        topTitleTextV = null;
        topTitleStripe = null;
        bottomTitle = null;
        infoText = null;
        learnMoreButton = null;
        getStartedButton = null;
    }

    /**
     * Next goes on to the sign-in choice and records that the user came from this page, which
     * onKeyDown reads when Back is pressed on the second intro screen.
     */
    private View getIntroLearnMore() {
        View introLearnMore = null;
        introLearnMore = mLayoutInflater.inflate(R.layout.intro_learn_more, null);

        Button introLearnMoreNextButton = (Button) introLearnMore
                .findViewById(R.id.intro_next);
        introLearnMoreNextButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                callBlurSSOOrMotocast();
                mPrevCurrentViewId = CREATE_INTRO_LEARN;
            }
        });

        return introLearnMore;

    }

    /**
     * Auto-upload screen: the switch starts from the stored image auto-upload preference (true
     * when unset) and saves every change at once.
     */
    private View getIntroAutoUploadView() {
        View view = mLayoutInflater.inflate(R.layout.blur_autoupload_settings_layout, null);

        final Switch introAutoUploadSwitch = (Switch) view.findViewById(R.id.autouploadSwitch);
        introAutoUploadSwitch.setChecked(SettingPreference.getBoolPreference(this, getString(R.string.autoupload_image),
                                true));
        introAutoUploadSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        SettingPreference.setBoolPreference(ZumoMainActivity.this,
                                getString(R.string.autoupload_image), isChecked);
                    }
                });

        Button doNextButton = (Button) view.findViewById(R.id.next);
        doNextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch state is written again on Next so the stored value matches what the
                // user sees even if no change event fired.
                boolean isAutoUploadOn = introAutoUploadSwitch.isChecked();
                SettingPreference.setBoolPreference(ZumoMainActivity.this,
                        getString(R.string.autoupload_image), isAutoUploadOn);

                // With upload on, the server list is fetched and updateServer continues the flow;
                // with it off, setup is marked done and LastStepHandler, seeing the remembered
                // flag and isUploadSetupDone, goes to the dashboard.
                if (isAutoUploadOn) {
                    showProgress(R.string.autoupload_update_server_title);
                    mFetchCount = new FetchMediaCount(ZumoMainActivity.this,
                            FetchMediaCount.FetchCountType.SERVER_INFO, getZumoService(),
                            false, true, new FetchMediaCount.FetchCountCallback() {
                                @Override
                                public void onResponse(FetchMediaCount.FetchCountType type) {
                                    Log.w(TAG, "Fetched server List ..");
                                    updateServer(mFetchCount);
                                }
                            });
                } else {
                    SettingPreference.setBoolPreference(ZumoMainActivity.this,
                            "REMEMBER_AUTO_UPLOAD_SETUP", true);
                    isUploadSetupDone = true;
                    mLastStepHandler.sendMessage(new Message());
                }
            }
        });
        return view;
    }

    /**
     * Single-choice list with nothing preselected (-1); a pick stores that server id, then the
     * existing media is counted, which leads to promptUpload.
     */
    private void showServers() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.autoupload_choose_server_title));
        builder.setSingleChoiceItems(mServerNames, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The length check keeps a pick past the end of the id array from indexing out of
                // bounds; counting still runs in that case.
                if (mServerIds.length > item) {
                    setServer((String)mServerIds[item]);
                } else {
                    Log.w(TAG, "Can't set server for AutoUpload");
                }
                dialog.dismiss();
                fetchUploadCounts();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Asks whether to upload existing media, with a message built from the counts; with no media
     * at all it skips the question and launches upload for new items only.
     */
    public void promptUpload() {
        dismissProgress();
        if (imageItems > 0 || videoItems > 0) {
            StringBuilder builder = new StringBuilder();
            // The Formatter appends to builder, so the builder is emptied before each format call.
            Formatter formatter = new Formatter(builder, Locale.getDefault());
            Resources resources = getResources();
            String top = resources.getString(R.string.autoupload_alert_within);
            String imageTemp = resources.getQuantityText(R.plurals.autoupload_alert_image, imageItems).toString();
            String imageString;
            // Example: 3 images and 0 videos give the formatted image text, an empty video text
            // and an empty joining text, so only the image part shows; the joining text remains
            // only when both counts are non-zero.
            if (imageItems != 0) {
                builder.setLength(0);
                formatter.format(imageTemp, imageItems);
                imageString = builder.toString();
            } else {
                imageString = "";
                top = "";
            }
            String videoTemp = resources.getQuantityText(R.plurals.autoupload_alert_video, videoItems).toString();
            String videoString;
            if (videoItems != 0) {
                builder.setLength(0);
                formatter.format(videoTemp, videoItems);
                videoString = builder.toString();
            } else {
                videoString = "";
                top = "";
            }
            DialogManager.setMessage(this, R.string.autoupload_alert_message, imageString, top, videoString);
            DialogManager.setTitle(this, R.string.autoupload_alert_title);
            DialogManager.setQueryClickListener(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    handleClick(dialog, true);
                }
            });
            DialogManager.setCancelClickListener(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    handleClick(dialog, false);
                }
            });
            AlertDialog queryDialog = (AlertDialog) DialogManager.createDialog(ZumoMainActivity.this,
                    DialogManager.DialogType.QUERY_WITH_CANCEL.ordinal());
            queryDialog.show();
            // Button labels are set after show because the buttons do not exist before the dialog
            // is shown.
            queryDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(R.string.automatic_upload_yes_existing);
            queryDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(R.string.automatic_upload_no_existing);
        } else {
            SettingPreference.setBoolPreference(this, "REMEMBER_AUTO_UPLOAD_SETUP", true);
            isUploadSetupDone = true;
            mLastStepHandler.sendMessage(new Message());
            launchUpload(false);
        }
    }
    /**
     * Shared by both answers: remembers that setup is done, moves to the last step and starts the
     * upload service, with existing telling it whether to include media already on the device.
     */
    private void handleClick(DialogInterface dialog, boolean existing) {
        dialog.dismiss();
        SettingPreference.setBoolPreference(this, "REMEMBER_AUTO_UPLOAD_SETUP", true);
        isUploadSetupDone = true;
        mLastStepHandler.sendMessage(new Message());
        launchUpload(existing);
    }
    /**
     * Sends the configuration action with the existing flag to UploadService; a failure to start
     * it is ignored and setup still counts as done.
     */
    private void launchUpload(boolean upload) {
        try {
            startService(new Intent("com.elrador.droid.service.autoupload.CONFIGURATION", null, getApplicationContext(),
                    UploadService.class).putExtra("existing", upload));
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Sign in goes straight to the sign-in form, while create account goes through the terms
     * screen first.
     */
    private View getIntroScreen2() {
        View view = null;

        view = mLayoutInflater.inflate(R.layout.blur_select_intro_screen3, null);
        Button introSignInButton = (Button) view.findViewById(R.id.signin);
        Button introSignUpButton = (Button) view.findViewById(R.id.newentry);

        introSignInButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                LogEvent.log("MOTOCAST_STATS_L1", "MCSignIn", System.currentTimeMillis());
                setContentViewId(CREATE_SIGNIN);
                mCurrentViewId = CREATE_SIGNIN;
            }
        });

        introSignUpButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                LogEvent.log("MOTOCAST_STATS_L1", "MCCreateID",
                        System.currentTimeMillis());
                setContentViewId(CREATE_LEGAL_NEW);
                mCurrentViewId = CREATE_LEGAL_NEW;
            }
        });

        return view;
    }

    /**
     * Terms screen; signingIn picks whether Next leads to the sign-in or the sign-up form, and
     * Next is enabled or disabled with each tap on the agree box.
     */
    private View getLegalView(boolean signingIn) {
        View view = null;

        view = mLayoutInflater.inflate(R.layout.terms_screen, null);
        final Button nextButton = (Button) view.findViewById(R.id.next);
        final Button backButton = (Button) view.findViewById(R.id.back);
        final CheckBox agreeCheck = (CheckBox) view.findViewById(R.id.checkbox);
        final TextView agreeText = (TextView) view.findViewById(R.id.agree_link);

        if (signingIn) {
            nextButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // setContentViewId returns the newly installed form, so its first field can
                    // take focus and the soft keyboard can be opened on it.
                    View editText = setContentViewId(CREATE_SIGNIN).findViewById(
                            R.id.sign_in_email);
                    editText.requestFocus();

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, 0);
                }
            });

        } else {
            nextButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    View editText = setContentViewId(CREATE_SIGNUP).findViewById(
                            R.id.sign_up_name);
                    editText.requestFocus();

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, 0);
                }
            });
        }

        backButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setContentViewId(CREATE_INTRO_2);
                mCurrentViewId = CREATE_INTRO_2;
            }
        });

        agreeCheck.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) v;
                nextButton.setEnabled(checkBox.isChecked());
            }
        });

        if (agreeText != null) {
            agreeText.setMovementMethod(LinkMovementMethod.getInstance());
            // The cast needs the layout to give this text a Spannable buffer; the span covers the
            // whole text and opens LegalTextActivity.
            Spannable linkText = (Spannable) agreeText.getText();
            linkText.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    Intent legalIntent = new Intent(ZumoMainActivity.this, LegalTextActivity.class);
                    startActivity(legalIntent);
                }

                @Override
                public void updateDrawState(TextPaint ds) { // override updateDrawState
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false); // set to false to remove underline
                }
            }, 0, linkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            agreeText.setLinkTextColor(Color.argb(255,0,0,238));
        }

        return view;
    }

    /**
     * Sign-in form: Next stays disabled until both email and password are non-empty, and pressing
     * it starts SignInThreader with a progress dialog.
     */
    private View getSignInView() {
        View view = mLayoutInflater.inflate(R.layout.blur_select_login_screen_and, null);

        final EditText signinEditText = (EditText) view.findViewById(R.id.sign_in_email);
        final Button nextButton = (Button) view.findViewById(R.id.signin_next);
        nextButton.setEnabled(false);
        final Button backButton = (Button) view.findViewById(R.id.back);
        final EditText passwordEditText = (EditText) view.findViewById(R.id.sign_in_password);
        final CheckBox showCheck = (CheckBox) view.findViewById(R.id.checkbox);
        final TextView signinText = (TextView) view.findViewById(R.id.signin_lnk);

        // A tap on the empty background hides the soft keyboard.
        view.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        signinEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only key events (event non-null) move focus to the password field; an IME action
                // with a null event returns false and gets the default handling.
                if (event != null && mCurrentViewId == CREATE_SIGNIN) {
                    View editText = mCurrentView.findViewById(R.id.sign_in_password);
                    return editText.requestFocus();
                }
                return false;
            }

        });
        // Each watcher checks the other field too, so Next turns on only when both have text:
        // typing an email with an empty password keeps it off.
        signinEditText.addTextChangedListener(new EmptyEditWatcher(signinEditText) {
            @Override
            public void onEmpty(TextView edit) {
                nextButton.setEnabled(false);
            }

            @Override
            public void onNotEmpty(TextView edit) {
                nextButton.setEnabled(!StringUtils.isEmpty(passwordEditText.getText().toString()));
            }
        });

        passwordEditText.addTextChangedListener(new EmptyEditWatcher(passwordEditText) {
            @Override
            public void onEmpty(TextView edit) {
                nextButton.setEnabled(false);
            }

            @Override
            public void onNotEmpty(TextView edit) {
                nextButton.setEnabled(!StringUtils.isEmpty(signinEditText.getText().toString()));
            }
        });

        nextButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Values are read through mCurrentView under the id check, so a click that lands
                // after the screen has changed does nothing.
                if (mCurrentViewId == CREATE_SIGNIN) {
                    EditText editText = (EditText) mCurrentView.findViewById(R.id.sign_in_email);
                    EditText editPassword = (EditText) mCurrentView.findViewById(R.id.sign_in_password);
                    String email = editText.getText().toString();
                    String password = editPassword.getText().toString();

                    showProgress(R.string.sign_in_progress);

                    Thread thread = new Thread(new SignInThreader(email, password));
                    thread.start();
                }
            }
        });

        backButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setContentViewId(CREATE_INTRO_2);
                mCurrentViewId = CREATE_INTRO_2;
            }
        });

        // The password typeface is reset to DEFAULT here and after each input-type change, since a
        // password input type can switch the field to a different typeface.
        passwordEditText.setTypeface(Typeface.DEFAULT);

        showCheck
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        if (isChecked) {
                            // The cursor position is saved and restored because changing the input
                            // type can move the selection.
                            int cursor = passwordEditText.getSelectionStart();
                            passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT
                                    | InputType.TYPE_TEXT_VARIATION_PASSWORD
                                    | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

                            passwordEditText.setTypeface(Typeface.DEFAULT);

                            passwordEditText.setSelection(cursor);
                        } else {
                            int cursor = passwordEditText.getSelectionStart();
                            passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT
                                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                            passwordEditText.setTypeface(Typeface.DEFAULT);

                            passwordEditText.setSelection(cursor);

                        }

                    }
                });

        if (signinText != null) {
            signinText.setMovementMethod(LinkMovementMethod.getInstance());
            Spannable linkText = (Spannable) signinText.getText();
            // The span covers the whole link text and opens the forgot-password page in a browser.
            linkText.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    Intent weblinkIntent = new Intent();
                    weblinkIntent.setAction(Intent.ACTION_VIEW);
                    weblinkIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    weblinkIntent.setData(Uri.parse("https://www.castportal.example/user/forgot_password"));
                    startActivity(weblinkIntent);
                }

                @Override
                public void updateDrawState(TextPaint ds) { // override updateDrawState
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false); // set to false to remove underline
                }
            }, 0, linkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            signinText.setLinkTextColor(Color.argb(255,0,0,238));
        }

        return view;
    }

    /**
     * Sign-up form: no checks are made here; the four values, including the confirmation, go to
     * the service, whose reply decides success or the error text.
     */
    private View getSignUpView() {
        View view = mLayoutInflater.inflate(R.layout.blur_select_create_screen_and, null);

        final EditText nameEditText = (EditText) view.findViewById(R.id.sign_up_name);
        final EditText emailEditText = (EditText) view.findViewById(R.id.sign_up_email);
        final EditText passwordEditText = (EditText) view.findViewById(R.id.sign_up_password);
        final EditText confirmPasswordEditText = (EditText) view
                .findViewById(R.id.sign_up_reenter_password);
        final Button nextButton = (Button) view.findViewById(R.id.signup_next);
        final Button backButton = (Button) view.findViewById(R.id.back);

        view.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        // Key events step focus name, email, password, confirmation; a null event leaves default
        // IME handling.
        nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event != null && mCurrentViewId == CREATE_SIGNUP) {
                    View editText = mCurrentView.findViewById(R.id.sign_up_email);
                    return editText.requestFocus();
                }
                return false;
            }

        });

        emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event != null && mCurrentViewId == CREATE_SIGNUP) {
                    View editText = mCurrentView.findViewById(R.id.sign_up_password);
                    return editText.requestFocus();
                }
                return false;
            }

        });

        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event != null && mCurrentViewId == CREATE_SIGNUP) {
                    View editText = mCurrentView.findViewById(R.id.sign_up_reenter_password);
                    return editText.requestFocus();
                }
                return false;
            }

        });

        nextButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mCurrentViewId == CREATE_SIGNUP) {
                    EditText editText = (EditText) mCurrentView
                            .findViewById(R.id.sign_up_name);
                    EditText editEmail = (EditText) mCurrentView
                            .findViewById(R.id.sign_up_email);
                    EditText editPassword = (EditText) mCurrentView
                            .findViewById(R.id.sign_up_password);
                    EditText editConfirmPassword = (EditText) mCurrentView
                            .findViewById(R.id.sign_up_reenter_password);
                    String name = editText.getText().toString();
                    String email = editEmail.getText().toString();
                    String password = editPassword.getText().toString();
                    String confirmPassword = editConfirmPassword.getText().toString();

                    showProgress(R.string.sign_up_progress);

                    Thread thread = new Thread(new SignUpThreader(name, email, password,
                            confirmPassword));
                    thread.start();
                }
            }
        });

        // Back from sign-up returns to the terms screen for new accounts.
        backButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setContentViewId(CREATE_LEGAL_NEW);
                mCurrentViewId = CREATE_LEGAL_NEW;
            }
        });

        // improve the show password experience
        passwordEditText.setTypeface(Typeface.DEFAULT);
        confirmPasswordEditText.setTypeface(Typeface.DEFAULT);

        return view;
    }

    /**
     * Welcome after sign-up: shows the first word of the user name and the service email without
     * its account suffix; any failure leaves both blank.
     */
    private View getSignUpWelcomeView() {
        View view = mLayoutInflater.inflate(R.layout.blur_select_setup_screen1_and, null);
        Button nextButton = (Button) view.findViewById(R.id.next);
        String userName = "";
        String userEmail = "";
        try {
            userName = getZumoService().getUsername();
            // Example: a user name with a space yields only the part before the first space.
            String[] tokens = userName.split(" ");
            if (tokens.length > 0) {
                userName = tokens[0];
            }
            userEmail = getZumoService().getUserEmail();

            // Suffix stripping: an email ending in @blur loses that ending; one ending in
            // @blur@prod fails the first test and loses the longer ending in the second.
            if (userEmail.endsWith("@blur")) {
                userEmail = userEmail.substring(0, userEmail.lastIndexOf("@blur"));
            } else if(userEmail.endsWith("@blur@prod")) {
                userEmail = userEmail.substring(0, userEmail.lastIndexOf("@blur@prod"));
            }
        } catch (Exception e) {
            // ignore
        }

        TextView username = (TextView) view.findViewById(R.id.username);
        if (username != null) {
            username.setText(Html.fromHtml(getString(
                    R.string.sign_up_welcome_message, userName)));
        }

        TextView email = (TextView) view.findViewById(R.id.email_text);
        if (email != null) {
            email.setText(Html.fromHtml(getString(
                    R.string.sign_up_welcome_message2, userEmail)));
        }

        nextButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setContentViewId(CREATE_WELCOME_MCA);
                mCurrentViewId = CREATE_WELCOME_MCA;
            }
        });
        return view;
    }

    /**
     * Welcome screen for a signed-in user; it writes the stripped service email into the shared
     * email field, replacing the value fetchCredentials stored.
     */
    private View getWelcomeView() {
        View view = mLayoutInflater.inflate(R.layout.blur_welcome_screen_and, null);
        final Button nextButton = (Button) view.findViewById(R.id.next);
        final Button cancelButton = (Button) view.findViewById(R.id.cancel);

        email = "";
        try {
            email = getZumoService().getUserEmail();

            if (email.endsWith("@blur")) {
                email = email.substring(0, email.lastIndexOf("@blur"));
            } else if(email.endsWith("@blur@prod")) {
                email = email.substring(0, email.lastIndexOf("@blur@prod"));
            }
        } catch (Exception e) {
            // ignore
        }

        // Only a null email postpones the screen; if the service call throws, email stays empty
        // and the screen is still built.
        if (email == null) {
            mWelcomeViewPostponed = true;
            return null;
        } else {
            mWelcomeViewPostponed = false;
        }

        TextView username = (TextView) view.findViewById(R.id.welcome_text);

        if (username != null) {
            username.setText(Html.fromHtml(getString(
                    R.string.sign_in_welcome_message, email)));
        }

        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a prior successful check, the remote setup check runs first; each
                // outcome of the callback posts to mLastStepHandler, and only success with a
                // set-up user also sets hasSeenServer.
                if (hasSeenServer) {
                    // remote setup already checked, go straight to the last step
                    mLastStepHandler.sendMessage(new Message());
                } else {
                    showProgress(R.string.checking_servers);
                    try {
                        IZumoServiceCallback callback = new IZumoServiceCallback.Stub() {
                            @Override
                            public void onTaskWasCancelled() {
                                onTaskDidFinish(false);
                            }

                            @Override
                            public void onTaskDidFinish(boolean success) {
                                // Results go through the handler so the screen change runs on the
                                // handler's thread rather than the thread that delivers the
                                // callback.
                                Message msg = new Message();
                                if (!success) {
                                    mLastStepHandler.sendMessage(msg);
                                } else {
                                    try {
                                        if (getZumoService().isUserSetup()) {
                                            hasSeenServer = true;
                                            mLastStepHandler.sendMessage(msg);
                                            return;
                                        }
                                    } catch (RemoteException e) {
                                        Log.e(TAG, "Error checking server count.", e);
                                    }
                                    mLastStepHandler.sendMessage(msg);
                                }
                            }
                        };

                        getZumoService().checkRemoteSetup(callback);
                    } catch (Exception e) {
                        Log.e(TAG, "Error trying to update super root", e);
                        if (mLastStepHandler != null) {
                            mLastStepHandler.sendMessage(new Message());
                        }
                    }
                }
            }
        });

        cancelButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel ends the activity without signing out.
                finish();
            }
        });
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the screen id survives recreation; form contents and flags start fresh.
        outState.putInt("com.elrador.droid.ZumoMainActivity.currentViewId", mCurrentViewId);
    }

    private void restoreSavedInstanceState(Bundle savedInstanceState) {

        // Restore any state that might have been saved.
        if (savedInstanceState != null) {
            // A missing key reads as 0, which is not a screen id, so it falls back to the splash
            // screen.
            mCurrentViewId = savedInstanceState.getInt("com.elrador.droid.ZumoMainActivity.currentViewId");
            if (mCurrentViewId == 0) {
                mCurrentViewId = CREATE_INTRO_1;
            }
        }
        else {
            mCurrentViewId = CREATE_INTRO_1;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // Dialog creation and preparation are delegated to DialogManager, which also serves the
        // showDialog calls made here.
        return DialogManager.createDialog(this, id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        DialogManager.prepareDialog(this, id, dialog);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Add Sign Out Menu RID
        MenuItem menuItem = menu.add(Menu.NONE, MENU_CHANGE_USER, Menu.NONE, getResources()
                .getString(MenuManager.getSignOutMenuName(this)));
        // The item's label comes from MenuManager and selecting it hands the service to
        // MenuManager.changeUser.
        menuItem.setIcon(R.drawable.menu_change_user_icon_selector);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case MENU_CHANGE_USER:
                MenuManager.changeUser(this, getZumoService());
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the menu hidden, so it shows only on the signed-in welcome screen.
        return mCurrentViewId == CREATE_WELCOME_MCA;
    }

    /**
     * While the user is not signed in and not on the splash screen, Back steps through the setup
     * screens; other cases use the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean authenticated = false;
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                if (getZumoService() != null && getZumoService().isAuthenticated()) {
                    authenticated = true;
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to check authentication status", e);
            }
            // Step back through the setup screens while not signed in
            if (mCurrentViewId != CREATE_INTRO_1 && !authenticated) {
                if (mCurrentViewId == CREATE_LEGAL_SIGNIN || mCurrentViewId == CREATE_LEGAL_NEW) {
                    setContentViewId(CREATE_INTRO_2);
                } else if (mCurrentViewId == CREATE_SIGNIN) {
                    setContentViewId(CREATE_INTRO_2);
                } else if (mCurrentViewId == CREATE_SIGNUP) {
                    setContentViewId(CREATE_LEGAL_NEW);
                } else if (mCurrentViewId == CREATE_INTRO_2) {
                    // Example: splash, learn-more, second intro, then Back shows learn-more and
                    // resets mPrevCurrentViewId, so the next Back on the second intro screen goes
                    // to the splash instead.
                    if (mPrevCurrentViewId == CREATE_INTRO_LEARN) {
                        setContentViewId(CREATE_INTRO_LEARN);
                        mPrevCurrentViewId = CREATE_INTRO_1;
                    } else {
                        setContentViewId(CREATE_INTRO_1);
                    }
                } else if (mCurrentViewId == CREATE_INTRO_LEARN) {
                    setContentViewId(CREATE_INTRO_1);
                } else {
                    // Welcome and auto-upload screens fall to the default Back handling.
                    result = super.onKeyDown(keyCode, event);
                }
            } else {
                result = super.onKeyDown(keyCode, event);
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Final setup step, posted from the auto-upload, welcome and server-check paths; it acts only
     * when there is no external account service or its account is set up.
     */
    class LastStepHandler extends Handler {
        @Override
        public void handleMessage(Message arg) {
            if (!isBlurAvailable || (isBlurAvailable && isBlurMotoCastActSetup())) {
                LogEvent.log("MOTOCAST_STATS_L1", "MCSetupComplete", System.currentTimeMillis());
                dismissProgress();
                try {
                    // Servers found and auto-upload not yet confirmed: show the auto-upload
                    // screen. No servers and upload not set up: show the no-server dialog.
                    // Otherwise hand over to the dashboard.
                    if (hasSeenServer && !SettingPreference.getBoolPreference(ZumoMainActivity.this, "REMEMBER_AUTO_UPLOAD_SETUP")) {
                        setContentViewId(CREATE_AUTOUPLOAD);
                    } else if (!hasSeenServer && !isUploadSetupDone) {
                        String appName = ZumoDroid.getInstance().getAppName();
                        DialogManager.setTitle(ZumoMainActivity.this, R.string.sign_up_did_not_get_any_server_title, appName);
                        DialogManager.setMessage(ZumoMainActivity.this, R.string.sign_up_did_not_get_any_server_message, appName, appName);
                        DialogManager.setCancelClickListener(new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                   dialog.cancel();
                                   // Cancelling the no-server dialog asks mHandler to show the
                                   // help dialog.
                                   mHandler.sendEmptyMessage(1);
                                }
                        });
                        AlertDialog dialog = (AlertDialog) DialogManager.createDialog(
                                ZumoMainActivity.this,
                                DialogManager.DialogType.QUERY_WITH_CANCEL.ordinal());
                        dialog.show();
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(R.string.sign_up_did_not_get_snackbar);
                    } else {
                        showProgress(R.string.sign_in_progress_transition);
                        Log.i(TAG, "inside LastStepHandler");
                        startTabActivity();
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    //======Start Sign
    class SignInHandler extends Handler {
        /**
         * Runs on the thread that created it in realStart; every result first closes the progress
         * opened by the sign-in button.
         */
        @Override
        public void handleMessage(Message msg) {
            dismissProgress();
            switch (msg.what) {
                case MSG_SIGN_IN_SUCCEED:
                    CheckServers checkServers = new CheckServers();
                    // A successful sign-in starts the server check on the serial executor, so
                    // repeated checks run one after another.
                    checkServers.executeOnExecutor(CheckServers.SERIAL_EXECUTOR, (Void[]) null);
                    break;

                case MSG_SIGN_IN_FAIL:
                    Log.i(TAG, "Sign in failed.");
                    DialogManager.setTitle(ZumoMainActivity.this, R.string.sign_in_failed_title);
                    // On failure msg.obj holds the error text returned by the service, which
                    // DialogManager shows from the Message.
                    DialogManager.setMessage(msg);
                    DialogManager.setIcon(R.drawable.splash_logo_screen_icon);
                    DialogManager.showDialog(ZumoMainActivity.this,
                            DialogManager.DialogType.ALERT);
                    DialogManager.reset();
                    break;

                case MSG_OFFLINE:
                    Log.i(TAG, "User is offline");
                    DialogManager.setTitle(ZumoMainActivity.this, R.string.user_offline_title);
                    DialogManager.setMessage(ZumoMainActivity.this, R.string.user_offline_message,
                            ZumoDroid.getInstance().getAppName());
                    DialogManager.showDialog(ZumoMainActivity.this,
                            DialogManager.DialogType.ALERT);
                    break;
            }
        }
    }

    /**
     * Sign-up results; success hides the keyboard through the current view's window token before
     * showing the sign-up welcome.
     */
    class SignUpHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            dismissProgress();
            switch (msg.what) {
                case MSG_SIGN_UP_SUCCEED:
                    Log.i(TAG, "Sign up succeeded.");
                    // hide keyboard before transition
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mCurrentView.getWindowToken(), 0);
                    setContentViewId(CREATE_WELCOME);
                    break;

                case MSG_SIGN_UP_FAIL:
                    Log.i(TAG, "Sign up failed.");
                    DialogManager.setIcon(R.drawable.splash_logo_screen_icon);
                    DialogManager.setTitle(ZumoMainActivity.this, R.string.sign_up_failed_title);
                    DialogManager.setMessage(msg);
                    DialogManager.showDialog(ZumoMainActivity.this,
                            DialogManager.DialogType.ALERT);
                    break;

                case MSG_SIGN_UP_OFFLINE:
                    Log.i(TAG, "User is offline");
                    DialogManager.setTitle(ZumoMainActivity.this, R.string.user_offline_title);
                    DialogManager.setMessage(ZumoMainActivity.this, R.string.user_offline_message,
                            ZumoDroid.getInstance().getAppName());
                    DialogManager.showDialog(ZumoMainActivity.this,
                            DialogManager.DialogType.ALERT);
                    break;
            }
        }
    }

    /**
     * Sign-out is a service call, so it runs on its own thread; a failure is only logged.
     */
    class SignOutThreader implements Runnable {
        @Override
        public void run() {
            try {
                getZumoService().signout();
            } catch (RemoteException e) {
                Log.e(TAG, "Error while signing out user", e);
            }
        }
    }

    /**
     * Two ways to sign in: email and password from the form, or host name, account id and token
     * from fetchCredentials; the unused values stay null.
     */
    class SignInThreader implements Runnable {
        private final String mEmail;
        private final String mPassword;
        private final String mHostName;
        private final String mAccountId;
        private final String mToken;

        public SignInThreader(String email, String password) {
            mEmail = email;
            mPassword = password;
            mHostName = null;
            mAccountId = null;
            mToken = null;
        }

        public SignInThreader(String hostName, String email, String acctId, String token) {
            mEmail = email;
            mPassword = null;
            mHostName = hostName;
            mAccountId = acctId;
            mToken = token;
        }

        @Override
        public void run() {
            Message msg = new Message();
            try {
                // Result contract used here: null means success, the string offline means no
                // connection, and any other string is an error message; a RemoteException is
                // treated as offline.
                String ret = getZumoService().signin(mHostName, mEmail, mPassword, null, null, mAccountId, mToken);
                // Clears the postponed flag once a sign-in attempt has run, so onZumoCreate does
                // not start it again.
                mSignInPostponed = false;

                if (ret == null) {
                    msg.what = MSG_SIGN_IN_SUCCEED;
                    msg.obj = mEmail;
                } else {
                    if (ret.equals("offline")) {
                        msg.what = MSG_OFFLINE;
                    } else {
                        msg.what = MSG_SIGN_IN_FAIL;
                        msg.obj = ret;
                    }
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Error while signing in", e);
                msg.what = MSG_OFFLINE;
            }

            // The handler is null before realStart has created it or after onDestroy, and the
            // result is then dropped.
            if (mSignInHandler != null)
                mSignInHandler.sendMessage(msg);
        }
    }

    /**
     * Same result contract as SignInThreader, mapped to the sign-up message codes.
     */
    class SignUpThreader implements Runnable {

        private final String mName;
        private final String mEmail;
        private final String mPassword;
        private final String mConfirmPassword;

        public SignUpThreader(String name, String email, String password, String confirmPassword) {
            mName = name;
            mEmail = email;
            mPassword = password;
            mConfirmPassword = confirmPassword;
        }

        @Override
        public void run() {
            Message msg = new Message();
            try {
                String ret = getZumoService().signup(mName, mEmail, mPassword, mConfirmPassword);
                if (ret == null) {
                    msg.what = MSG_SIGN_UP_SUCCEED;
                    msg.obj = mEmail;
                } else {
                    if (ret.equals("offline")) {
                        Log.e(TAG, "Could not connect");
                        msg.what = MSG_SIGN_UP_OFFLINE;
                    } else {
                        msg.what = MSG_SIGN_UP_FAIL;
                        msg.obj = ret;
                    }
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Error while signing up user", e);
                msg.what = MSG_SIGN_UP_OFFLINE;
            }

            if (mSignUpHandler != null)
                mSignUpHandler.sendMessage(msg);
        }
    }
    // ---End Sign
    private class CheckServers extends AsyncTask<Void, Void, Boolean> {
        /**
         * Server check after sign-in: hides the keyboard, shows progress unless servers were
         * already seen, runs the remote setup check in the background, then routes to the last
         * step or to the welcome screen.
         */
        @Override
        protected void onPreExecute() {
            Log.i(TAG, "Sign in succeeded.");
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mCurrentView.getWindowToken(), 0);

            if (!hasSeenServer) {
                showProgress(R.string.checking_servers);
            }
        }

        @Override
        protected Boolean doInBackground(Void... none) {
            try {
                // The service answers through a callback, so a one-count latch turns that answer
                // into a blocking wait on this background thread.
                CountDownLatch latch = new CountDownLatch(1);
                SyncServiceCallback callback = new SyncServiceCallback(latch);

                getZumoService().checkRemoteSetup(callback);

                if (isCancelled()) {
                    return false;
                }

                try {
                    // await has no timeout, so the task ends only when the service calls back or
                    // the thread is interrupted.
                    latch.await();
                    // True only when the check reported success, the task was not cancelled and
                    // the service now reports a set-up user.
                    if (callback.mResult && !isCancelled() && getZumoService().isUserSetup()) {
                       return true;
                    }
                } catch (InterruptedException ie) {
                    Log.w(TAG, "Request cancelled.");
                }

            } catch (Exception e) {
                Log.e(TAG, "Error while getting local server info", e);
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // On false the user lands on the welcome screen, whose Next button runs the check
            // again; on true servers are marked as seen and the last step runs.
            if (!success) {
                dismissProgress();
                setContentViewId(CREATE_WELCOME_MCA);
            } else {
                hasSeenServer = true;
                mLastStepHandler.sendMessage(new Message());
            }
        }

        /**
         * Both outcomes count the latch down, and a cancel leaves mResult false; countDown before
         * await returns makes the value written on the callback thread visible to the waiting
         * thread.
         */
        protected class SyncServiceCallback extends IZumoServiceCallback.Stub {
            CountDownLatch mLatch;
            boolean mResult;

            SyncServiceCallback(CountDownLatch latch) {
                mLatch = latch;
                mResult = false;
            }

            @Override
            public void onTaskDidFinish(boolean success) throws RemoteException {
                mResult = success;
                mLatch.countDown();
            }

            @Override
            public void onTaskWasCancelled() throws RemoteException {
                Log.i(TAG, "Cancelled");
                mLatch.countDown();
            }
        }
    }

    /**
     * Blocks only when the build settings ask for it and the device is not in the supported list;
     * confirming the dialog finishes the activity.
     */
    private boolean checkIfSupportedDevice() {
        boolean supported = true;
        if (BuildSettings.shouldBlockUnsupportedDevices() && !DeviceUtils.isSupportedZumoCastDevice()) {
            Log.e(TAG, String.format("Not supported device, product: %s, device: %s", Build.PRODUCT, Build.DEVICE));
            DialogManager.setTitle(this, R.string.unsupported_device_title);
            DialogManager.setMessage(this, R.string.unsupported_device_message, BrandSettings.getDomain());
            DialogManager.setQueryClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            DialogManager.showDialog(this, DialogManager.DialogType.ALERT_WITH_ACTION);
            supported = false;
        }
        return supported;
    }

    /**
     * Launches the dashboard at most once; request code 1 is not 1000 or 1001, so when the
     * dashboard returns, onActivityResult finishes this activity.
     */
    private void startTabActivity() {
        synchronized (this) {
            if(hasStartedTabActivity) {
                return;
            }
            hasStartedTabActivity = true;
        }
        Intent intent = new Intent(this, ZumoDashboardActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if(isUploadSetupDone) {
            intent.putExtra("SETUP_DONE", true);
        }
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "Inside onActivityResult and the requestCode  " + requestCode + "  " + resultCode);
        // 1000 comes from startSigninActivity and 1001 from startResigning. The type is set after
        // fetchCredentials starts, which works because its onPostExecute runs later on this same
        // UI thread.
        if (requestCode==1000) {
                //SignIn or SignUp
                fetchCredentials();
                fetchCredPostponedType = ZumoMainActivity.FetchCredentialType.SIGNIN;
                showProgress(R.string.sign_in_progress_details);
        } else if(requestCode==1001) {
                //re-signin
                fetchCredentials();
                fetchCredPostponedType = ZumoMainActivity.FetchCredentialType.RESIGNIN;
                showProgress(R.string.sign_in_progress_details);
        } else {
            // Any other request code, including the dashboard's, ends the setup activity.
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // accountChangeReceiver is registered only by registerBlurReceiver, so unregistering may
        // throw and is ignored.
        if(accountChangeReceiver != null) {
            try {
                unregisterReceiver(accountChangeReceiver);
            } catch (Exception e) {}
        }

        removeServiceStartedListener();

        dismissProgress();
        mCurrentView = null;
        mCurrentViewId = CREATE_INTRO_1;
        // Handlers are set to null so results arriving after destruction are dropped by the null
        // checks in the threads and in mHandler.
        mSignUpHandler = null;
        mSignInHandler = null;
        mLastStepHandler = null;
        mSplashTimerHandler = null;
        cleanupAnimationViews();
        super.onDestroy();
    }

    /**
     * All four values must be present for a token sign-in; a single null sends the start-up path
     * to the external sign-in screen.
     */
    private  boolean hasCredentials() {
        return hostname != null && email != null && acctId != null && token != null;
    }
    /**
     * Intro buttons lead here: with the external account service the credential path starts,
     * otherwise the second intro screen with its sign-in and sign-up choices.
     */
    private void callBlurSSOOrMotocast() {
        if (isBlurAvailable) {
            //sign-in-up-activity
            decideAndLinkToBlur();
        } else {
            setContentViewId(CREATE_INTRO_2);
            mCurrentViewId = CREATE_INTRO_2;
        }
    }

    /**
     * Runs after the external sign-in activity returns: with complete account data it signs in
     * now, or postpones until onZumoCreate when the service is not yet there; otherwise it closes
     * the progress shown by onActivityResult.
     */
    private void handleSigninCase() {
        isBlurMotoCastAvailable = isBlurMotoCastActSetup();
        if (hasCredentials()) {
            ZumoDroid zumoDroidIns = ZumoDroid.getInstance();
            if(zumoDroidIns instanceof ZumoDroidStandalone) {
                ((ZumoDroidStandalone)zumoDroidIns).startListeningToSigninStatus();
            }
        if (getZumoService()!= null) {
            invokeSignInThread();
        } else {
            mSignInPostponed = true;
        }
        } else {
            dismissProgress();
        }
    }

    /**
     * Runs after the external re-sign-in returns: the token is checked again, and the answer
     * arrives in accountChangeReceiver.
     */
    private void handleResigninCase() {
        isBlurMotoCastAvailable = isBlurMotoCastActSetup();
        if (hasCredentials()) {
            tokenValid = true;
            registerBlurReceiver();
            Log.d(TAG, "Validating client token");
            validateBlurToken();
        } else {
            dismissProgress();
        }
    }

    /**
     * Runs after the receiver confirmed a valid token and account data was fetched again; it signs
     * in with the token now or postpones until the service is available.
     */
    private void handleResponse() {
        ZumoDroid zumoDroidIns = ZumoDroid.getInstance();
        if(zumoDroidIns instanceof ZumoDroidStandalone) {
            ((ZumoDroidStandalone)zumoDroidIns).startListeningToSigninStatus();
        }
        if (getZumoService()!= null) {
            invokeSignInThread();
        } else {
            mSignInPostponed = true;
        }
    }

    /**
     * Starts a token sign-in with the current account fields; the result goes to mSignInHandler
     * like a form sign-in.
     */
    private void invokeSignInThread() {
        Thread thread = new Thread(new SignInThreader(hostname, email,acctId,token));
        thread.start();
    }

    /**
     * Start-up on the credential path: a signed-in service shows the welcome screen, stored
     * account data is validated first, and no account data opens the external sign-in screen.
     */
    private void handleStartUpCase() {
        dismissProgress();
        try {
            if (hasCredentials()) {
                if(getZumoService().isAuthenticated()) {
                    mCurrentViewId = CREATE_WELCOME_MCA;
                    setContentViewId(mCurrentViewId);
                } else {
                    showProgress(R.string.sign_in_progress_details);
                    registerBlurReceiver();
                    Log.d(TAG, "Validating client token");
                    validateBlurToken();
                }
            } else {
                startSigninActivity();
            }
        } catch (Exception e) {
            // ignore //
        }
    }

    /**
     * Reads host name, email, account id and token by reflection on a background thread, copies
     * them into the fields on the UI thread, then dispatches on fetchCredPostponedType and resets
     * it.
     */
    private synchronized void fetchCredentials() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            private String asynAcctId;
            private String asynToken;
            private String asynEmail;
            private String asyncHostname;
            @SuppressWarnings({"unchecked", "rawtypes"})
            @Override
            protected Void doInBackground(Void... unused) {
                Log.d(TAG, "Fetching credentials");
                try {

                    // The reflected getAccountData is static, so it is invoked with a null target;
                    // the key constants are static fields, which Field.get reads whatever object
                    // it is passed.
                    final Class<?> accountHelperClass = Class.forName("com.motorola.blur.service.blur.accounts.AccountHelper");
                    final Class<?> BSUtils = Class.forName("com.motorola.blur.service.blur.BSUtils");
                    Class[] parameterTypes = new Class[] { ContentResolver.class, String.class, String.class };
                    String userCredsType = (String) BSUtils.getField("MOTOID_USER_CREDS_TYPE").get(BSUtils);

                    final Method getAccountData = accountHelperClass.getDeclaredMethod("getAccountData", parameterTypes);
                    Object key = BSUtils.getField("MOTOID_SERVER_HOSTNAME").get(BSUtils);
                    asyncHostname = (String) getAccountData.invoke(null, ZumoMainActivity.this.getContentResolver(), key, userCredsType);
                    Log.i(TAG, "Hostname " + asyncHostname);

                    key = BSUtils.getField("MOTOID_USER_CREDS_EMAIL").get(BSUtils);
                    asynEmail = (String) getAccountData.invoke(null, ZumoMainActivity.this.getContentResolver(), key, userCredsType);
                    Log.i(TAG, "email " + asynEmail);

                    key = BSUtils.getField("MOTOID_USER_ACCOUNT_ID").get(BSUtils);
                    asynAcctId = (String) getAccountData.invoke(null, ZumoMainActivity.this.getContentResolver(), key, userCredsType);
                    Log.i(TAG, "acctId " + asynAcctId);


                    key = BSUtils.getField("MOTOID_USER_ACCOUNT_TOKEN").get(BSUtils);
                    asynToken = (String) getAccountData.invoke(null, ZumoMainActivity.this.getContentResolver(), key, userCredsType);
                    // The token value is never logged, only whether one came back.
                    Log.i(TAG, "token " + (asynToken != null ? "received" : "null"));

                } catch (Exception e) {
                    Log.e(TAG, "Failed to get blur info, Reason: " + e.getMessage());
                    // Any reflective failure turns the external-account path off; onPostExecute
                    // then returns without storing values or dispatching.
                    isBlurAvailable = false;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                // Credentials are written only here, on the UI thread, so other code never sees a
                // half-filled set.
                if (isFinishing() || !isBlurAvailable) {
                    return;
                }
                hostname = asyncHostname;
                email = asynEmail;
                acctId = asynAcctId;
                token = asynToken;

                switch(fetchCredPostponedType) {
                case STARTUP: {
                        handleStartUpCase();
                    }
                    break;
                case SIGNIN:
                    handleSigninCase();
                    break;
                case RESIGNIN:
                    handleResigninCase();
                    break;
                case RECEIVER:
                    handleResponse();
                    break;
                default:
                    break;
                }
                // Reset after dispatch so a later fetch with no type set only stores the data.
                fetchCredPostponedType = FetchCredentialType.INVALID;
            }
        };
        task.execute();
    }

    /**
     * The type is set after the fetch starts; the fetch's onPostExecute runs afterwards on the UI
     * thread and reads it.
     */
    private void decideAndLinkToBlur() {
        //first sign-in or sign-up from intro
        fetchCredentials();
        fetchCredPostponedType = FetchCredentialType.STARTUP;
    }

    /**
     * The action name is read from a reflected class; if that fails no receiver is registered and
     * no validation result will arrive.
     */
    private void registerBlurReceiver() {
        // add an Intent Filter
        IntentFilter intentFilter = new IntentFilter();
        try {
            final Class<?> responseClass = Class.forName("com.motorola.blur.service.blur.accountsetup.ValidateUserSessionWS$Response");
            String action = responseClass.getField("ACTION").get(responseClass).toString();

            intentFilter.addAction(action);
            registerReceiver(accountChangeReceiver, intentFilter);
        } catch (Exception e) {
            Log.e(TAG, "Failed to registerBlurReceiver, Reason: " + e.getMessage());
        }
    }

    /**
     * Asks the external client to validate the stored session; the answer arrives as a broadcast
     * handled by accountChangeReceiver.
     */
    private void validateBlurToken() {

        try {
            final Class<?> userAccountSetupWSClientFactoryClass = Class.forName("com.motorola.blur.service.blur.accountsetup.client.UserAccountSetupWSClientFactory");
            final Class<?> userAccountSetupWSClientClass = Class.forName("com.motorola.blur.service.blur.accountsetup.client.UserAccountSetupWSClient");

            Method getClient = userAccountSetupWSClientFactoryClass.getDeclaredMethod("getClient", Context.class);
            Object userAccountSetupWSClient = getClient.invoke(null, this);
            Method validateSession = userAccountSetupWSClientClass.getDeclaredMethod("validateSession", String.class, String.class);
            validateSession.invoke(userAccountSetupWSClient, acctId, token);
        } catch (Exception e) {
            Log.e(TAG, "Failed to validateBlurToken, Reason: " + e.getMessage());
        }
    }

    /**
     * Opens the external re-sign-in screen; onActivityResult receives it as request code 1001.
     */
    private void startResigning() {
        try {
            final Class<?> actionsClass = Class.forName("com.motorola.blur.service.blur.Actions");
            String action = actionsClass.getField("MOTOID_RE_SIGNIN").get(actionsClass).toString();
            Intent reSigninIntent = new Intent(action);
            startActivityForResult(reSigninIntent, 1001);
        } catch (Exception e) {
            Log.e(TAG, "Failed to startResigning, Reason: " + e.getMessage());
        }
    }

    /**
     * Opens the external sign-in or sign-up screen with a description extra; onActivityResult
     * receives it as request code 1000.
     */
    private void startSigninActivity() {
        try {
            final Class<?> actionsClass = Class.forName("com.motorola.blur.service.blur.Actions");
            String action = actionsClass.getField("MOTOID_SIGNUP_OR_SIGNIN").get(actionsClass).toString();
            Intent signupIntent = new Intent(action);
            String description = getResources().getString(R.string.blur_signin_desc);
            signupIntent.putExtra("desc", description);
            startActivityForResult(signupIntent, 1000);
        } catch (Exception e) {
            Log.e(TAG, "Failed to startSigninActivity, Reason: " + e.getMessage());
        }
    }

    /**
     * True only when exactly one account of the credential type exists: zero or two accounts give
     * false, and so does any reflective failure.
     */
    private boolean isBlurMotoCastActSetup() {
        AccountManager accMgr = AccountManager.get(this);
        boolean isActSetupDone = true;
        try {
            final Class<?> BSUtils = Class.forName("com.motorola.blur.service.blur.BSUtils");
            String key = BSUtils.getField("MOTOID_USER_CREDS_TYPE").get(BSUtils).toString();
            Account[] accList = accMgr.getAccountsByType(key);
            isActSetupDone = (accList.length == 1);
            Log.i(TAG, "Inside isBlurMotoCastActSetup  number of accounts " + accList.length);

        } catch (Exception e) {
            Log.e(TAG, "Failed to isBlurMotoCastActSetup, Reason: " + e.getMessage());
            isActSetupDone = false;
        }
        return isActSetupDone;
    }
    /**
     * Handles the token validation broadcast on the UI thread: an invalid token opens re-sign-in,
     * and a valid one fetches account data again for a sign-in, but only once the service is
     * connected.
     */
    private BroadcastReceiver accountChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            runOnUiThread(new Runnable() {

                @SuppressWarnings({"rawtypes", "unchecked"})
                @Override
                public void run() {
                    Log.i(TAG, "inside onReceive status  " + intent);
                    if (intent.getAction() != null) {
                        try {
                            final Class<?> responseClass = Class.forName("com.motorola.blur.service.blur.accountsetup.ValidateUserSessionWS$Response");
                            String action = responseClass.getField("ACTION").get(responseClass).toString();

                            if (intent.getAction().equals(action)) {
                                // The response object is built from the intent and its status code
                                // read through reflection.
                                Object validateUserSessionResponse = responseClass.getConstructor(Intent.class).newInstance(intent);
                                Method declaredMethod = responseClass.getDeclaredMethod("getStatusCode");
                                // status codes 0 and 150 both mean a valid session
                                int responseStatus = (Integer) declaredMethod.invoke(validateUserSessionResponse);

                                synchronized (ZumoMainActivity.this) {
                                    tokenValid = (responseStatus == 0 || responseStatus == 150);
                                    Log.d(TAG, "token validated status = " + tokenValid);
                                    if (!tokenValid) {
                                        startResigning();
                                    } else if (getZumoService()!= null && hasZumoServiceConnected) {
                                        fetchCredentials();
                                        fetchCredPostponedType = FetchCredentialType.RECEIVER;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to onReceive, Reason: " + e.getMessage());
                        }
                    }
                }
            });
        }
    };

    /**
     * Called when the server list has been fetched: no usable data shows an error toast, a single
     * real server is chosen at once, and several servers open the chooser through mHandler.
     */
    private void updateServer(FetchMediaCount mFetchCount2)
    {
        if(mFetchCount2 != null && mFetchCount2.isReady())
        {
            List<String> names = mFetchCount2.getServerNameList();
            List<String> ids = mFetchCount2.getServerIdList();
            mServerNames =  mFetchCount2.getServerNameList().toArray(new CharSequence[names.size()]);
            mServerIds = ids.toArray(new CharSequence[ids.size()]);
            if(mServerNames != null && mServerIds != null && names.size() != 0 && ids.size() != 0){
                // A single entry equal to the empty-list text means there is no server, so
                // progress is closed and that text shown as a toast.
                if (names.size() == 1) {
                    if (!mServerNames[0].equals(this.getString(R.string.autoupload_update_server_empty))) {
                        setServer((String) mServerIds[0]);
                        fetchUploadCounts();
                    } else {
                        dismissProgress();
                        Toast.makeText(this, getString(R.string.autoupload_update_server_empty), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    mHandler.sendEmptyMessage(2);
                }
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.autoupload_update_server_error), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Created while the activity is constructed, so its messages run on the UI thread; codes are 0
     * for counts ready, 1 for the help dialog and 2 for the server chooser.
     */
    Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            if(msg.what == 0)
            {
                // onDestroy nulls mLastStepHandler; a count result arriving after that is dropped.
                if (mLastStepHandler != null) {
                    promptUpload();
                }
            }
            else if (msg.what == 1) {
                promptHelpDialog();
            }
            else if(msg.what == 2)
            {
                showServers();
            }
        }
    };

    /**
     * The counts query may answer on another thread, so the counts are stored and mHandler is
     * asked to run promptUpload.
     */
    private void fetchUploadCounts()
    {
        FSMContext.QueryCallBack call = new FSMContext.QueryCallBack()
        {
            @Override
            public void onQueryComplete(int images, int videos)
            {
                imageItems = images;
                videoItems = videos;
                mHandler.sendEmptyMessage(0);
            }
        };
        FSMContext.getInstance().queryExistingCount(getApplicationContext(), call);
    }

    /**
     * Stores the chosen server id in the default shared preferences under the auto-upload server
     * key; apply writes it in the background.
     */
    private void setServer(String id) {
        Log.w(TAG, "Server Id is:" + id);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString(getString(R.string.autoupload_server), id);
        editor.apply();
    }
}
