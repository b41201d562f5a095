/*
 * Builds the app's screens when createScreens is called: about, advanced settings, membership
 * status, login, per-computer saved password, wake-up progress, the computer list and its group
 * filter and sort pickers. Each screen is an anonymous AbstractScreen subclass tied to a view id
 * and layout, and screens reach each other through Screen.findById. Navigation goes through
 * mainAnimator, whose state number arrives in the target's onStateChanged, and setNextScreen
 * records where a screen returns. Data moves between screens in the ScreenParams from getParams
 * and in preference fields on the UIScreens context. Network work is queued with setAction,
 * started with notifyAction, and reports back through runOnUiThread.
 */
package com.dorlatec.iitgo.rdesktop;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.dorlatec.iitgo.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Concrete ScreenCreator whose only behaviour is createScreens plus the shared sort orders used by
 * the computer list and the sorting picker.
 */
class IITScreenCreator extends ScreenCreator {
    /**
     * Sort orders indexed by ScreenParams.comparatorNum: 0 is nickname A to Z, 1 is nickname Z to
     * A, 2 is online first, 3 is offline first, with the last two breaking ties by nickname. The
     * sorting picker stores the tapped row index of R.array.sort_options as comparatorNum, so that
     * array must list its entries in this same order. The computer list falls back to index 0 when
     * the number is out of range.
     */
    private static final Comparator<ComputerState>[] sortComparators = new Comparator[]{
            new Comparator<ComputerState>() {
                @Override
                public int compare(ComputerState item1, ComputerState item2) {
                    // Case-insensitive comparison, so "alpha" and "Alpha" compare equal and their
                    // relative order is left to Arrays.sort, which is stable for object arrays.
                    return item1.getNickname().compareToIgnoreCase(item2.getNickname());
                }
            },
            new Comparator<ComputerState>() {
                @Override
                public int compare(ComputerState item1, ComputerState item2) {
                    // Arguments are swapped rather than negating the result, giving a descending
                    // nickname order without any overflow concern.
                    return item2.getNickname().compareToIgnoreCase(item1.getNickname());
                }
            },
            new Comparator<ComputerState>() {
                @Override
                public int compare(ComputerState item1, ComputerState item2) {
                    // Items with the same online flag fall through to nickname order, so each
                    // online or offline block is alphabetical.
                    if (item1.isOnline() == item2.isOnline()) {
                        return item1.getNickname().compareToIgnoreCase(item2.getNickname());
                    } else {
                        // A negative result puts item1 first: with item1 online and item2 offline
                        // this returns -1, so online computers lead the list.
                        return item1.isOnline() ? -1 : 1;
                    }
                }
            },
            new Comparator<ComputerState>() {
                @Override
                public int compare(ComputerState item1, ComputerState item2) {
                    if (item1.isOnline() == item2.isOnline()) {
                        return item1.getNickname().compareToIgnoreCase(item2.getNickname());
                    } else {
                        // Mirror of the previous comparator: an online item1 returns 1, moving
                        // offline computers to the top while each block stays alphabetical.
                        return item1.isOnline() ? 1 : -1;
                    }
                }
            }
    };

    /**
     * Constructs every screen in turn without keeping references; later code finds them again by
     * view id through Screen.findById, so the ids passed here are the only link between screens.
     */
    @SuppressLint("NewApi")
    @Override
    public void createScreens(UIScreens ctx_) {

        // About screen: shows an asset HTML page with the current version name patched in, sends
        // tapped links to an external viewer and returns to the login screen on close or Back.
        new AbstractScreen(ctx_, R.id.about_page, R.layout.about_web) {
            WebView wv;
            ImageView logoImage;
            Screen loginScreen;
            @Override
            protected void onCreate(View rootView) {
                super.onCreate(rootView);

                // Shrinks the logo on dense displays by dividing its scale by density / 2. With
                // density 3 a scale of 1.0 becomes about 0.667; density 2 leaves it unchanged;
                // density 1.5 divides by 0.75 and enlarges it to about 1.333.
                if (!domobile) {
                    logoImage = (ImageView)findViewById(R.id.logo_image);
                    if (ctx.getResources().getDisplayMetrics().density > 1) {
                        logoImage.setScaleX(logoImage.getScaleX() / (ctx.getResources().getDisplayMetrics().density / 2));
                        logoImage.setScaleY(logoImage.getScaleY() / (ctx.getResources().getDisplayMetrics().density / 2));
                    }
                }

                // Cached once here because both the close button and onBackKey return to this
                // screen.
                loginScreen = Screen.findById(ctx, R.id.loginScreen);

                TextView closeBtn = (TextView) findViewById(R.id.close_btn);
                // Close returns to login; the domobile variant goes back without animation, the
                // other variant uses flip animations 1 and 2 and passes state 0.
                closeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (domobile) {
                            mainAnimator.setDisplayedChildBack(loginScreen);
                        } else {
                            mainAnimator.setDisplayedChild(loginScreen, 0,
                                    new FlipAnimation(1),
                                    new FlipAnimation(2));
                        }
                    }
                });

                // The custom client must be set before any page is loaded so that every link tap
                // is diverted to another app.
                wv = (WebView)findViewById(R.id.webview);
                wv.setWebViewClient(new CustomWebViewClient());
                wv.getSettings().setDefaultTextEncodingName("utf-8");
                // On systems not older than KitKat a phone gets no zoom controls but a wide
                // viewport fitted to the screen by overview mode; tablets and older systems get
                // zoom controls and a wide viewport.
                if (!UIScreens.isOSLessKitkat) {
                    WebSettings settings = wv.getSettings();
                    if (!UIScreens.isTablet) {
                        wv.getSettings().setBuiltInZoomControls(false);
                        settings.setUseWideViewPort(true);
                        settings.setLoadWithOverviewMode(true);
                    } else {
                        wv.getSettings().setBuiltInZoomControls(true);
                        wv.getSettings().setUseWideViewPort(true);
                    }
                } else {
                    wv.getSettings().setBuiltInZoomControls(true);
                    wv.getSettings().setUseWideViewPort(true);
                }


                // Runs after the block above, so its settings win. In domobile mode a scale factor
                // above 1 raises the minimum font to 8 × 2^scale, e.g. scale 1.5 gives 8 × 2.83 ≈
                // 22.6, cast to 22. Otherwise the page starts at scaleFactor × 100 percent, e.g.
                // 1.25 gives 125, and the wide viewport is turned off again.
                if (domobile) {
                    float scaleFactor = new ScaleLayoutTraits(getView()).getScaleFactor();
                    if (scaleFactor > 1) {
                        wv.getSettings().setMinimumFontSize((int)(8 * Math.pow(2, scaleFactor)));
                    }
                } else {
                    float scaleFactor = new ScaleLayoutTraits(getView()).getScaleFactor();
                    wv.setInitialScale((int)(scaleFactor * 100.0f));
                    wv.getSettings().setUseWideViewPort(false);
                }

                // The root view must be focusable and focused for key events such as Back to reach
                // the listener installed by setBackListener.
                View content = getView();
                content.setFocusable(true);
                content.setFocusableInTouchMode(true);
                setBackListener(content);
                content.requestFocus();

            }
            // Returning true tells the WebView not to load the URL itself; each link instead goes
            // to whatever activity handles ACTION_VIEW for it.
            class CustomWebViewClient extends WebViewClient {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    ctx.startActivity(intent);
                    return true;
                }
            }


            // Reloads the page on every state change, whatever the state value, so the shown
            // version always comes from the current versionName resource.
            @Override
            protected void onStateChanged(View rootView, int state) {
                if (domobile) {
                    try {
                        // The whole asset is read into a buffer sized by available() and decoded
                        // with the platform default charset.
                        InputStream is = ctx.getAssets().open("HTML/about_jp.htm");
                        int size = is.available();
                        byte[] buffer = new byte[size];
                        is.read(buffer);
                        is.close();
                        String html = new String(buffer);
                        String verstr = "Version";
                        // Skip the label and the character following it.
                        int pos1 = html.indexOf(verstr) + verstr.length() + 1;
                        // pos2 is the next '/' after pos1, so the replaced text runs from just
                        // after "Version " up to and including the '<' of the closing tag. For
                        // "Version 1.0</p>" the substring is "1.0<", and with a version name of
                        // 2.3 the result is "Version 2.3</p>", which is why "<" is appended.
                        // String.replace changes every occurrence of that substring in the page.
                        int pos2 = html.indexOf('/', pos1);
                        String version = ctx.getResources().getString(R.string.versionName);
                        String new_html = html.replace(html.substring(pos1, pos2), version + "<");
                        // Any exception, including an out-of-range substring when no '/' follows
                        // the label, is only printed, leaving the WebView with whatever it showed
                        // before.
                        wv.loadDataWithBaseURL("", new_html, "text/html", "charset=utf-8", "");
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // Outside domobile mode the page differs by device class: tablets get one
                        // asset file and phones another, both patched the same way.
                        InputStream is = ctx.getAssets().open(UIScreens.isTablet ? "aboutText_E.html" : "aboutText_E_phone.html");
                        int size = is.available();
                        byte[] buffer = new byte[size];
                        is.read(buffer);
                        is.close();
                        String html = new String(buffer);
                        String verstr = "Version";
                        // Skip the label and the character following it.
                        int pos1 = html.indexOf(verstr) + verstr.length() + 1;
                        int pos2 = html.indexOf('/', pos1);
                        String version = ctx.getResources().getString(R.string.versionName);
                        String new_html = html.replace(html.substring(pos1, pos2), version + "<");
                        wv.loadData(new_html, "text/html", "utf-8");
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Consumes Back and returns to login without the flip animation the close button uses.
            @Override
            protected boolean onBackKey() {
                mainAnimator.setDisplayedChildBack(loginScreen);
                return true;
            }
        };

        // Advanced settings screen holding a single switch for hardware acceleration; a change is
        // saved to the activity's private preferences and the activity is closed after two seconds
        // so it can start again with the new setting.
        new AbstractScreen(ctx_, R.id.advancedSettingsScreen, R.layout.settings_screen) {

            // Mirror of the stored preference, compared with each new switch position so that only
            // a real change closes the activity.
            boolean isHardwareAccel = false;
            CustomSwitch settings_use_hardware_acceleration;
            // Final copy of ctx for the delayed runnable; the instance initializer runs after the
            // AbstractScreen constructor, so it holds the value that constructor left in ctx.
            final UIScreens contx;
            Screen loginScreen;
            private ArrowButton back_btn;

            {
                contx = ctx;
            }

            @Override
            protected void onCreate(View rootView) {

                super.onCreate(rootView);

                loginScreen = Screen.findById(ctx, R.id.loginScreen);

                back_btn = (ArrowButton)findViewById(R.id.back_btn);
                back_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (domobile) {
                            mainAnimator.setDisplayedChildBack(loginScreen);
                        } else {
                            mainAnimator.setDisplayedChild(loginScreen, 0,
                                    new FlipAnimation(1),
                                    new FlipAnimation(2));

                        }
                    }
                });

                settings_use_hardware_acceleration = (CustomSwitch) findViewById(R.id.settings_use_hardware_acceleration);
                // Every toggle is written with commit, which saves synchronously, so the value is
                // on disk before the delayed finish call.
                settings_use_hardware_acceleration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SharedPreferences.Editor editor = ctx.getPreferences(Context.MODE_PRIVATE).edit();
                        editor.putBoolean("use_hardware_acceleration", isChecked);
                        editor.commit();

                        // Updating isHardwareAccel before scheduling stops a second toggle within
                        // the two seconds from scheduling another finish, unless it changes the
                        // value again.
                        if (isHardwareAccel != isChecked) {
                            Toast.makeText(ctx, "Closing I'm InTouchGo to apply changes ...", Toast.LENGTH_LONG).show();
                            isHardwareAccel = isChecked;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    contx.finish();
                                }
                            }, 2000);
                        }
                    }
                });

                // Read before setChecked on purpose: the listener is already attached, and
                // setChecked fires it when the position changes. Had the stored true been read
                // afterwards, the switch going from unchecked to checked would see a mismatch with
                // the initial false and close the activity on open. The default is true when
                // nothing is stored.
                isHardwareAccel = ctx.getPreferences(Context.MODE_PRIVATE).getBoolean("use_hardware_acceleration", true);

                settings_use_hardware_acceleration.setChecked(isHardwareAccel);


                View content = getView();
                content.setFocusable(true);
                content.setFocusableInTouchMode(true);
                setBackListener(content);
                content.requestFocus();

            }

            @Override
            protected boolean onBackKey() {
                mainAnimator.setDisplayedChildBack(loginScreen);
                return true;
            }

            // Nothing depends on the state; the switch is set once in onCreate.
            @Override
            protected void onStateChanged(View rootView, int state) {

            }

        };


        // Membership status screen: shows a remote page in a WebView, loaded once when the screen
        // is created, and returns to the login screen on continue or Back.
        new AbstractScreen(ctx_, R.id.membership_status_screen, R.layout.membership_status_screen) {
            private ArrowButton ok_btn;
            private WebView wv;
            Screen loginScreen;

            @Override
            protected void onCreate(View rootView) {
                super.onCreate(rootView);
                loginScreen = Screen.findById(ctx, R.id.loginScreen);

                ok_btn = (ArrowButton) findViewById(R.id.continue_btn);
                ok_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (domobile) {
                            mainAnimator.setDisplayedChildBack(loginScreen);
                        } else {
                            mainAnimator.setDisplayedChild(loginScreen, 0,
                                    new FlipAnimation(1),
                                    new FlipAnimation(2));
                        }
                    }
                });

                wv = (WebView)findViewById(R.id.membership_webview);

                wv.getSettings().setDefaultTextEncodingName("utf-8");
                // Same version split as the about page, but zoom controls stay on for phones as
                // well as tablets.
                if (!UIScreens.isOSLessKitkat) {
                    WebSettings settings = wv.getSettings();
                    if (!UIScreens.isTablet) {
                        wv.getSettings().setBuiltInZoomControls(true);
                        settings.setUseWideViewPort(true);
                        settings.setLoadWithOverviewMode(true);
                    } else {
                        wv.getSettings().setBuiltInZoomControls(true);
                        wv.getSettings().setUseWideViewPort(true);
                    }


                } else {
                    wv.getSettings().setBuiltInZoomControls(true);
                    wv.getSettings().setUseWideViewPort(true);
                }


                // Loaded once in onCreate, so later visits show the page as first loaded rather
                // than fetching it again.
                String url = "https://locator.remote-vendor.example/premium/expired.php3?md=1";
                wv.loadUrl(url);

                View content = getView();
                content.setFocusable(true);
                content.setFocusableInTouchMode(true);
                setBackListener(content);
                content.requestFocus();

            }

            @Override
            protected boolean onBackKey() {
                mainAnimator.setDisplayedChildBack(loginScreen);
                return true;
            }

            @Override
            protected void onStateChanged(View rootView, int state) {

            }

        };
        // Login screen with two layouts chosen by Config.domobile. The domobile layout has one
        // field holding a computer name; the other layout switches between account login (name and
        // password) and computer-name login. Go builds a login action in ScreenParams and queues
        // it, Stop cancels it, and onStateChanged moves the controls between idle (0), busy (1)
        // and the message states 2 and 3.
        new AbstractLoginScreen(ctx_, R.id.loginScreen, Config.domobile ? R.layout.login_screen_jp : R.layout.login_screen_iit) {
            // Fields passed to showKeyboard. In the non-domobile layout setLoginType points this
            // at either textInputsAccount or textInputsComputer, so the keyboard always targets
            // the visible mode.
            protected TextView[] textInputs;
            protected TextView[] textInputsAccount;
            protected TextView[] textInputsComputer;
            private Button toAnotherModeBtn;
            private FrameLayout anotherModeContainer;

            private ImageView logoImage;
            private ViewAnimator inputArea;
            private XEditText nameField;
            private XEditText computerNameField;
            private PEditText passwordField;
            private CustomSwitch chk_savePar1;
            private CustomSwitch chk_savePar2;
            private TextView lbl_saveName;
            private TextView lbl_savePassword;
            private TextView enterSomethingTxt;
            private Button digCertBtn;
            protected ViewAnimator buttonsAnimator;
            protected ViewAnimator textField;
            private ProgressBar progressbarField;
            private Screen certManagerScreen;
            protected ImageButton fillinListBtn;
            protected CustomSwitch chk_saveName;
            protected Button loginAutoBtn;
            // Tracks which of the Go and Stop buttons is visible; makeStop and makeGo keep it in
            // step with their visibility.
            private boolean isStop = false;
            protected Screen fillinListScreen;
            protected Screen inputUrlScreen;
            private Screen about_page;
            private Screen settingsScreen;
            private Screen advancedSettingsScreen;
            // These label strings are loaded only in the non-domobile branch of onCreate and stay
            // null in domobile mode.
            protected String computerNameString;
            protected String loginNameString;
            protected String loginIntoMyAccountString;
            protected String accessMyComputerString;
            protected String enterLoginNameString;
            protected String enterComputerNameString;
            protected TextView goBtn;
            protected TextView stopBtn;
            protected TextView aboutBtn;
            protected ImageButton settingsBtn;

            protected String tempUserName;
            protected String tempPassword;

            // Computer name typed at the last Go, kept so onStateChanged can refill the field when
            // no name is saved in preferences; cleared when the field reports its erase-temp flag.
            protected String tempCompName;

            // Stop replaces Go while a login attempt is queued; the two buttons are never visible
            // together.
            private void makeStop() {
                stopBtn.setVisibility(View.VISIBLE);
                goBtn.setVisibility(View.GONE);
                isStop = true;
            }

            private void makeGo() {
                stopBtn.setVisibility(View.GONE);
                goBtn.setVisibility(View.VISIBLE);
                isStop = false;
            }

            @Override
            protected void onCreate(View rootView) {
                super.onCreate(rootView);

                fillinListScreen = Screen.findById(ctx, R.id.fillinListScreen);
                inputUrlScreen = Screen.findById(ctx, R.id.inputUrlScreen);
                certManagerScreen = Screen.findById(ctx, R.id.certManagerScreen);
                about_page = Screen.findById(ctx, R.id.about_page);
                settingsScreen = Screen.findById(ctx, R.id.settingsScreen);

                advancedSettingsScreen = Screen.findById(ctx, R.id.advancedSettingsScreen);

                loginAutoBtn = (Button) findViewById(R.id.login_auto_btn);

                // This button and fillinListBtn below do the same thing: hide the keyboard, make
                // the fill-in list return here with state 0, and open it with a flip.
                loginAutoBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UIScreens.hide_background = true;
                        showKeyboard(false, textInputs);
                        fillinListScreen.setNextScreen(loginScreen, 0);
                        mainAnimator.setDisplayedChild(fillinListScreen, 0,
                                new FlipAnimation(1),
                                new FlipAnimation(2));
                    }
                });

                fillinListBtn = (ImageButton) findViewById(R.id.fillin_list_btn);

                fillinListBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UIScreens.hide_background = true;
                        showKeyboard(false, textInputs);
                        fillinListScreen.setNextScreen(loginScreen, 0);
                        mainAnimator.setDisplayedChild(fillinListScreen, 0,
                                new FlipAnimation(1),
                                new FlipAnimation(2));
                    }
                });

                digCertBtn = (Button) findViewById(R.id.dig_cert_btn);
                // Same density-based logo shrink as on the about page, e.g. density 3 divides the
                // scale by 1.5.
                if (!domobile) {
                    logoImage = (ImageView)findViewById(R.id.logo_image);
                    if (ctx.getResources().getDisplayMetrics().density > 1) {
                        logoImage.setScaleX(logoImage.getScaleX() / (ctx.getResources().getDisplayMetrics().density / 2));
                        logoImage.setScaleY(logoImage.getScaleY() / (ctx.getResources().getDisplayMetrics().density / 2));
                    }
                }
                // Fields looked up only in the other branch, such as computerNameField,
                // passwordField, both save switches and toAnotherModeBtn, remain null in domobile
                // mode, so later code touching them runs only on non-domobile paths.
                if (domobile) {
                    chk_saveName = (CustomSwitch) findViewById(R.id.cb_save_name);
                    digCertBtn.setVisibility(View.VISIBLE);
                } else {
                    inputArea = (ViewAnimator) findViewById(R.id.login_input);
                    enterSomethingTxt = (TextView) findViewById(R.id.enter_something_text);
                    anotherModeContainer = (FrameLayout) findViewById(R.id.to_another_mode__);
                    toAnotherModeBtn = (Button) findViewById(R.id.to_another_mode_btn);
                    // Flips the stored login type to the opposite mode, then redisplays this same
                    // screen with flip animations 3 and 4 in state 0; onStateChanged calls
                    // setLoginType, which swaps the input area and re-enables this button,
                    // disabled here against repeated taps.
                    toAnotherModeBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ScreenParams scrParams = (ScreenParams) getParams();
                            ctx.prefs_loginType = scrParams.accountLogin ? UIScreens.LoginType.BY_COMPUTER_NAME : UIScreens.LoginType.BY_ACCOUNT;
                            showKeyboard(false, textInputs);
                            v.setEnabled(false);
                            mainAnimator.setDisplayedChild(loginScreen, 0, new FlipAnimation(3), new FlipAnimation(4), true);
                        }
                    });

                    computerNameField = (XEditText) findViewById(R.id.login_computer_name);

                    passwordField = (PEditText) findViewById(R.id.login_input_password);
                    chk_savePar1 = (CustomSwitch) findViewById(R.id.cb_save_name);
                    chk_savePar2 = (CustomSwitch) findViewById(R.id.cb_save_password);

                    lbl_savePassword = (TextView) findViewById(R.id.cb_save_password_lbl);
                    lbl_saveName = (TextView) findViewById(R.id.cb_save_name_lbl);

                    loginNameString = ctx.getResources().getString(R.string.label_login_name);
                    computerNameString = ctx.getResources().getString(R.string.label_computer_name);
                    loginIntoMyAccountString = ctx.getResources().getString(R.string.login_to_my_account);
                    accessMyComputerString = ctx.getResources().getString(R.string.access_my_computer);
                    enterLoginNameString = ctx.getResources().getString(R.string.please_login_msg);
                    enterComputerNameString = ctx.getResources().getString(R.string.please_enter_computer_name_msg);
                    digCertBtn.setVisibility(View.GONE);
                }

                nameField = (XEditText) findViewById(R.id.login_input_name);
                textField = (ViewAnimator) findViewById(R.id.login_text);
                progressbarField = (ProgressBar) findViewById(R.id.login_text_progress);
                goBtn = (TextView) findViewById(R.id.login_go_btn);
                stopBtn = (TextView) findViewById(R.id.login_stop_btn);
                stopBtn.setVisibility(View.GONE);
                // Cancels the pending command if one exists, shows Go again and returns the
                // controls to the idle state 0.
                stopBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (cancelCmd != null) {
                            cancelCmd.cancel();
                        }
                        makeGo();
                        setViewState(0);
                    }
                });
                // Go handler. Without connectivity it only shows message state 2 (domobile) or 3.
                // Otherwise it clears the selected computer, shows Stop and, when the relevant
                // field is non-empty, fills ScreenParams, stores the connect step in loginAction,
                // switches to busy state 1 and calls notifyAction.
                View.OnClickListener goClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (UIScreens.INTERNET_AVAILABLE) {
                            SessionManager.WebLogin.ctx = ctx;
                            ScreenParams scrParams = (ScreenParams) getParams();
                            scrParams.selectedItem = null;
                            // In domobile mode and in account mode this field holds the value
                            // being sent: a computer name in the first case, an account name in
                            // the second.
                            String computerName = nameField.getText().toString().trim();
                            makeStop();
                            if (domobile) {
                                // The domobile path creates its cancel command here on the UI
                                // thread, whereas the other paths create a fresh one inside the
                                // queued action each time it runs.
                                cancelCmd = new SessionManager.CancelCmd();
                                if (computerName.length() > 0) {
                                    scrParams.userName = null;
                                    scrParams.password = null;
                                    scrParams.computerName = computerName;
                                    // Stored credentials are attached only when both a user name
                                    // and a password are saved; otherwise both stay null.
                                    if (scrParams.computerName != null && ctx.prefs_userName != null && ctx.prefs_password != null) {
                                        scrParams.userName = ctx.prefs_userName;
                                        scrParams.password = ctx.prefs_password;
                                    }
                                    scrParams.save_computerName = chk_saveName.isChecked();
                                    final Screen retScreen = loginScreen;
                                    scrParams.skipFindComp = false;
                                    // Kept in loginAction as well as queued, so the connect step
                                    // can be run again later from ScreenParams.
                                    scrParams.loginAction = () -> connectToComputer(retScreen, 1, ctx);
                                    setAction((Runnable)scrParams.loginAction);
                                    setViewState(1);
                                    // When no server URL is stored, setAction is given a runnable
                                    // that opens the URL input screen with this screen as its
                                    // return target; loginAction still holds the connect step.
                                    if (ctx.prefs_url != null && ctx.prefs_url.length() != 0) {
                                        scrParams.url = ctx.prefs_url;
                                    } else {

                                        setAction(new Runnable() {
                                            @Override
                                            public void run() {
                                                inputUrlScreen.setNextScreen(loginScreen, 0);
                                                mainAnimator.setDisplayedChild(inputUrlScreen);
                                            }

                                        });
                                    }

                                    notifyAction();
                                }
                            } else {
                                // Recorded on every Go, even in account mode, so onStateChanged
                                // can refill the computer field after a reinit when no name is
                                // saved.
                                String computerName_ = computerNameField.getText().toString().trim();
                                tempCompName = computerName_;
                                // Account mode needs only a non-empty name here; validateFields
                                // already keeps Go disabled until the trimmed password is
                                // non-empty as well.
                                if ((ctx.prefs_loginType == UIScreens.LoginType.BY_ACCOUNT) && (computerName.length() > 0)) {
                                    scrParams.accountName = computerName;
                                    scrParams.accountPassword = passwordField.getText().toString();
                                    scrParams.computerName = null;
                                    // Each run gets a new cancel command, which Stop cancels. If
                                    // connectToAccount returns after a cancel, the controls return
                                    // to state 0 on the UI thread; otherwise connectToAccount has
                                    // already moved to the next screen.
                                    scrParams.loginAction = new Runnable() {
                                        @Override
                                        public void run() {
                                            cancelCmd = new SessionManager.CancelCmd();
                                            connectToAccount(loginScreen, 0);
                                            if (cancelCmd.isCancelled()) {
                                                ctx.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        setViewState(0);
                                                    }
                                                });
                                            }
                                        }

                                        @Override
                                        public String toString() {
                                            return "loginScreen.goBtn (accountName)";
                                        }
                                    };
                                    setAction((Runnable)scrParams.loginAction);
                                    // The save choices are taken at Go time, and connectToAccount
                                    // applies them only after a successful login.
                                    scrParams.save_accountName = chk_savePar1.isChecked();
                                    scrParams.save_accountPassword = chk_savePar2.isChecked();
                                    setViewState(1);
                                    if (ctx.prefs_url != null && ctx.prefs_url.length() != 0) {
                                        scrParams.url = ctx.prefs_url;
                                    } else {
                                        setAction(new Runnable() {
                                            @Override
                                            public void run() {
                                                inputUrlScreen.setNextScreen(loginScreen, 0);

                                                mainAnimator.setDisplayedChild(inputUrlScreen);
                                            }
                                        });
                                    }
                                    // With certificate login enabled, the stored alias is reset to
                                    // null before each attempt; the connect path later relies on a
                                    // null alias to pick the only certificate by itself.
                                    if (ctx.prefs_cse) {
                                        SessionManager.KeystoreManager.getInstance().setCertAlias(null, ctx.getApplicationContext());
                                    }
                                    notifyAction();
                                } else if ((ctx.prefs_loginType == UIScreens.LoginType.BY_COMPUTER_NAME) && (computerName_.length() > 0)) {
                                    scrParams.userName = null;
                                    scrParams.password = null;
                                    scrParams.computerName = computerName_;
                                    scrParams.save_computerName = chk_savePar2.isChecked();
                                    if (scrParams.computerName != null && ctx.prefs_userName != null && ctx.prefs_password != null) {
                                        scrParams.userName = ctx.prefs_userName;
                                        scrParams.password = ctx.prefs_password;
                                    }
                                    final Screen retScreen = loginScreen;
                                    scrParams.skipFindComp = false;
                                    scrParams.loginAction = new Runnable() {
                                        @Override
                                        public void run() {
                                            cancelCmd = new SessionManager.CancelCmd();
                                            connectToComputer(retScreen, 1, ctx);
                                            if (cancelCmd.isCancelled()) {
                                                ctx.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        setViewState(0);
                                                    }
                                                });
                                            }
                                        }

                                        @Override
                                        public String toString() {
                                            return "loginScreen.goBtn (computerName)";
                                        }
                                    };
                                    setAction((Runnable)scrParams.loginAction);
                                    setViewState(1);
                                    if (ctx.prefs_url != null && ctx.prefs_url.length() != 0) {
                                        scrParams.url = ctx.prefs_url;
                                    } else {
                                        setAction(new Runnable() {
                                            @Override
                                            public void run() {
                                                inputUrlScreen.setNextScreen(loginScreen, 0);
                                                mainAnimator.setDisplayedChild(inputUrlScreen);
                                            }
                                        });
                                    }
                                    if (ctx.prefs_cse) {
                                        SessionManager.KeystoreManager.getInstance().setCertAlias(null, ctx.getApplicationContext());
                                    }
                                    notifyAction();
                                }
                            }
                        } else {
                            if (domobile) {
                                setViewState(2);
                            } else {
                                setViewState(3);
                            }
                        }
                    }
                };
                goBtn.setOnClickListener(goClickListener);

                // Domobile start-up: a saved computer name is filled in with its save switch on;
                // otherwise the switch is set to !domobile, which is false inside this branch.
                if (domobile) {

                    if (ctx.prefs_computerName != null) {
                        nameField.setText(ctx.prefs_computerName);
                        chk_saveName.setChecked(true);
                    } else {
                        chk_saveName.setChecked(!domobile);
                    }
                    // Go is enabled only while the trimmed name is non-empty, so a name of spaces
                    // alone keeps it disabled.
                    TextWatcher twa = new TextWatcher() {
                        @Override
                        public void afterTextChanged(Editable arg0) {
                            String computerName = nameField.getText().toString().trim();
                            int length = computerName.length();
                            goBtn.setEnabled(length > 0);
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }
                    };
                    nameField.addTextChangedListener(twa);

                    textInputs = (new TextView[]{nameField});
                } else {
                    // One watcher is shared by all three fields and added before they are
                    // prefilled, so each setText below already runs validateFields.
                    buttonsAnimator = (ViewAnimator) findViewById(R.id.buttons);
                    TextWatcher twa = new TextWatcher() {

                        @Override
                        public void afterTextChanged(Editable arg0) {

                            validateFields();
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }
                    };
                    nameField.addTextChangedListener(twa);
                    if (ctx.prefs_accountName != null) {
                        nameField.setText(ctx.prefs_accountName);
                    }
                    computerNameField.addTextChangedListener(twa);
                    if (ctx.prefs_computerName != null) {
                        computerNameField.setText(ctx.prefs_computerName);
                    }
                    passwordField.setTypeface(Typeface.DEFAULT);
                    passwordField.addTextChangedListener(twa);
                    if (ctx.prefs_accountPassword != null) {
                        passwordField.setText(ctx.prefs_accountPassword);
                    }

                    // Save flags start as true (!domobile is true here), and accountLogin follows
                    // the stored login type.
                    ScreenParams scrParams = (ScreenParams) getParams();
                    scrParams.save_accountName = !domobile;
                    scrParams.save_accountPassword = !domobile;
                    scrParams.save_computerName = !domobile;
                    scrParams.accountLogin = (ctx.prefs_loginType == UIScreens.LoginType.BY_ACCOUNT);

                    textInputsAccount = new TextView[]{nameField, passwordField};
                    textInputsComputer = new TextView[]{computerNameField};
                }

                aboutBtn = (TextView) findViewById(R.id.about_btn);
                // Domobile shows the about page directly; the other layout uses the flip
                // animations, both with state 0.
                aboutBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UIScreens.hide_background = true;
                        showKeyboard(false, textInputs);
                        if (domobile) {
                            mainAnimator.setDisplayedChild(about_page, 0);
                        } else {

                            mainAnimator.setDisplayedChild(about_page, 0,
                                    new FlipAnimation(1),
                                    new FlipAnimation(2));

                        }
                    }
                });

                // The settings button opens the advanced settings screen, reaching the switch
                // screen above rather than settingsScreen.
                if (!domobile) {
                    settingsBtn = (ImageButton) findViewById(R.id.settings_btn);
                    settingsBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                                    ctx.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mainAnimator.setDisplayedChild(advancedSettingsScreen);
                                        }
                                    });

                        }
                    });
                }

                // Records loginScreen through this screen's own setNextScreen, then opens the
                // certificate manager screen.
                digCertBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UIScreens.hide_background = true;
                        showKeyboard(false, textInputs);
                        final Screen retScreen = loginScreen;
                        setNextScreen(retScreen);
                        mainAnimator.setDisplayedChild(certManagerScreen);
                    }
                });

            }
            // Returns true when the active mode has what a login needs, enabling Go and both save
            // switches. Account mode needs both trimmed name and trimmed password non-empty, so a
            // password of three spaces fails. Computer mode needs a non-empty trimmed computer
            // name. On failure only Go is disabled; the switches keep their enabled state, and a
            // login type that is neither mode also fails.
            private boolean validateFields() {
                if (ctx.prefs_loginType == UIScreens.LoginType.BY_ACCOUNT) {
                    String accountName = nameField.getText().toString().trim();
                    String accountPassword = passwordField.getText().toString().trim();
                    int accountNameLength = accountName.length();
                    int accountPasswordLength = accountPassword.length();
                    if (accountNameLength > 0 && accountPasswordLength > 0) {
                        goBtn.setEnabled(true);
                        chk_savePar1.setEnabled(true);
                        chk_savePar2.setEnabled(true);
                        return true;
                    }
                } else if (ctx.prefs_loginType == UIScreens.LoginType.BY_COMPUTER_NAME) {
                    String computerName = computerNameField.getText().toString().trim();
                    int computerNameLength = computerName.length();
                    if (computerNameLength > 0) {
                        goBtn.setEnabled(true);
                        chk_savePar1.setEnabled(true);
                        chk_savePar2.setEnabled(true);
                        // When the computer field reports its erase-temp flag, the remembered
                        // tempCompName is dropped so the next reinit will not restore it, and the
                        // flag is cleared.
                        if (computerNameField.getBEraseTemp()) {
                            tempCompName = null;
                            computerNameField.setBEraseTemp(false);
                        }
                        return true;
                    }
                }
                goBtn.setEnabled(false);
                return false;
            }
            /**
             * Switches between account login (1) and computer name login (2).
             *
             * @param loginType Login type to switch to; 0 selects account login.
             */
            private void setLoginType(int loginType) {
                // An UNKNOWN type is treated as account login. An unrecognised value is logged,
                // leaves the view as it is, and is still stored in prefs_loginType.
                ScreenParams scrParams = (ScreenParams) getParams();
                boolean changed = false;
                View focusedView = null;

                if (loginType == UIScreens.LoginType.UNKNOWN) {
                    loginType = UIScreens.LoginType.BY_ACCOUNT;
                }

                switch (loginType) {
                    case UIScreens.LoginType.BY_ACCOUNT:
                        // Input area child 0 holds the account fields and child 1 the computer
                        // field; changed is true only when the child actually switches.
                        if (inputArea.getDisplayedChild() != 0) {
                            inputArea.setDisplayedChild(0);
                            changed = true;
                        }
                        scrParams.computerName = null;
                        if (changed) {
                            // On a real switch from computer mode the second switch still shows
                            // the save-name choice of that mode, so it is copied before the labels
                            // change.
                            scrParams.save_computerName = chk_savePar2.isChecked();
                        }

                        focusedView = nameField;
                        textInputs = textInputsAccount;
                        lbl_saveName.setText(loginNameString);
                        lbl_savePassword.setVisibility(View.VISIBLE);
                        chk_savePar1.setVisibility(View.VISIBLE);
                        toAnotherModeBtn.setText(accessMyComputerString);
                        // Top padding in pixels above the mode toggle: tablet 0 with certificate
                        // login or 13 without, phone 15 with or 20 without.
                        if (UIScreens.isTablet) {
                            if (ctx.prefs_cse) {
                                anotherModeContainer.setPadding(0, 0, 0, 0);
                            } else {
                                anotherModeContainer.setPadding(0, 13, 0, 0);
                            }
                        } else {
                            if (ctx.prefs_cse) {
                                anotherModeContainer.setPadding(0, 15, 0, 0);
                            } else {
                                anotherModeContainer.setPadding(0, 20, 0, 0);
                            }
                        }
                        enterSomethingTxt.setText(enterLoginNameString);
                        break;
                    case UIScreens.LoginType.BY_COMPUTER_NAME:
                        if (inputArea.getDisplayedChild() != 1) {
                            inputArea.setDisplayedChild(1);
                            changed = true;
                        }
                        scrParams.accountName = null;
                        scrParams.accountPassword = null;
                        if (changed) {
                            scrParams.save_accountName = chk_savePar1.isChecked();
                            scrParams.save_accountPassword = chk_savePar2.isChecked();
                        }

                        focusedView = computerNameField;
                        textInputs = textInputsComputer;
                        lbl_saveName.setText(computerNameString);
                        lbl_savePassword.setVisibility(View.GONE);
                        chk_savePar1.setVisibility(View.GONE);
                        toAnotherModeBtn.setText(loginIntoMyAccountString);
                        // Only tablets reset the padding in computer mode; phones keep the value
                        // set by the last account-mode call.
                        if (UIScreens.isTablet) {
                            anotherModeContainer.setPadding(0, 10, 0, 0);
                        }
                        enterSomethingTxt.setText(enterComputerNameString);
                        break;
                    default:
                        Log.d(Config.TAG, "Undefined login type=" + loginType);
                }

                // The chosen type is stored before validation, because validateFields reads
                // prefs_loginType to decide which fields to check.
                ctx.prefs_loginType = loginType;
                scrParams.accountLogin = loginType == UIScreens.LoginType.BY_ACCOUNT;
                if (changed) {
                    validateFields();
                }
                if (focusedView != null) {
                    focusedView.requestFocus();
                }

                // Re-enables the toggle disabled in its click handler, since each redisplay of
                // this screen passes through here.
                toAnotherModeBtn.setEnabled(true);
            }
            // State numbers: 0 idle, 1 busy while a login runs, 2 and 3 idle with text child 2 or
            // 3 shown. The non-domobile part first picks a button set, refills fields when needed
            // and re-applies the login type; the switch below then sets the enabled state of each
            // control.
            @Override
            protected void onStateChanged(View rootView, int state) {
                if (!domobile) {
                    final ScreenParams scrParams = (ScreenParams) getParams();
                    int newState = 0;

                    // Button set child: 2 while busy, otherwise 1 with certificate login and 0
                    // without; e.g. state 0 with prefs_cse true shows child 1.
                    if (state == 1) {
                        newState = 2;
                    } else if (ctx.prefs_cse) {
                        newState = 1;
                    }

                    if (newState != buttonsAnimator.getDisplayedChild()) {
                        buttonsAnimator.setDisplayedChild(newState);
                    }

                    // Fields are refilled on every state other than busy (1) and message 2, or
                    // when another screen set reinitLoginScreen. Each field prefers the saved
                    // preference, then the remembered value, then empty: with no saved computer
                    // name, a tempCompName of "pc1" and the erase flag off, the field shows "pc1".
                    if ((!domobile && state != 1 && state != 2) || ctx.reinitLoginScreen) {
                        ctx.reinitLoginScreen = false;
                        if (ctx.prefs_computerName != null) {
                            computerNameField.setText(ctx.prefs_computerName);
                        } else {
                            if (tempCompName != null && !computerNameField.getBEraseTemp()) {
                                computerNameField.setText(tempCompName);
                            } else {
                                computerNameField.setText("");
                            }
                        }
                        if (ctx.prefs_accountName != null) {
                            nameField.setText(ctx.prefs_accountName);
                        } else {
                            if (scrParams.accountName != null) {
                                nameField.setText(scrParams.accountName);
                            } else {
                                nameField.setText("");
                            }
                        }

                        if (ctx.prefs_accountPassword != null) {
                            passwordField.setText(ctx.prefs_accountPassword);
                        } else {
                            if (scrParams.accountPassword != null) {
                                passwordField.setText(scrParams.accountPassword);
                            } else {
                                passwordField.setText("");
                            }
                        }
                    }

                    // Re-applies the stored login type on every state change so the visible
                    // inputs, labels and textInputs always match prefs_loginType.
                    setLoginType(ctx.prefs_loginType);

                    // These switch values are set again from the ctx.prefs_save* fields in case 0
                    // below, which runs later and so decides what state 0 finally shows.
                    if ((state == 0)) {
                        ScreenParams screenParams = (ScreenParams) getParams();
                        if (screenParams.accountLogin) {
                            chk_savePar1.setChecked(screenParams.save_accountName);
                            chk_savePar2.setChecked(screenParams.save_accountPassword);
                        } else {
                            chk_savePar2.setChecked(screenParams.save_computerName);
                        }
                    }
                }

                switch (state) {
                    case 0: {
                        UIScreens.hide_background = false;
                        if (domobile) {
                            // Domobile reinit restores the saved computer name with its switch on,
                            // or clears the field with the switch off (!domobile is false here).
                            if (ctx.reinitLoginScreen) {
                                ctx.reinitLoginScreen = false;
                                if (ctx.prefs_computerName != null) {
                                    nameField.setText(ctx.prefs_computerName);
                                    chk_saveName.setChecked(true);
                                } else {
                                    nameField.setText("");
                                    chk_saveName.setChecked(!domobile);
                                }
                            }
                            textField.setDisplayedChild(0);
                            nameField.setEnabled(true);
                            chk_saveName.setEnabled(true);
                            digCertBtn.setEnabled(true);
                            aboutBtn.setEnabled(true);
                            fillinListBtn.setEnabled(true);

                            // Go follows the field content again, since it may have been disabled
                            // while busy.
                            String computerName = nameField.getText().toString().trim();
                            goBtn.setEnabled(computerName.length() > 0);
                            showKeyboard(true, textInputs);
                        } else {
                            aboutBtn.setEnabled(true);
                            textField.setDisplayedChild(0);
                            nameField.setEnabled(true);
                            passwordField.setEnabled(true);
                            computerNameField.setEnabled(true);
                            validateFields();
                            fillinListBtn.setEnabled(true);

                            digCertBtn.setEnabled(true);
                            if (ctx.prefs_cse) {
                                digCertBtn.setVisibility(View.VISIBLE);
                                digCertBtn.setPressed(false);
                            } else {
                                digCertBtn.setVisibility(View.GONE);
                            }
                            toAnotherModeBtn.setEnabled(true);
                            showKeyboard(true, textInputs);
                            if (ctx.prefs_loginType == UIScreens.LoginType.BY_COMPUTER_NAME) {
                                chk_savePar2.setChecked(ctx.prefs_saveComputerName);
                            } else {
                                chk_savePar1.setChecked(ctx.prefs_saveAccountName);
                                chk_savePar2.setChecked(ctx.prefs_saveAccountPassword);
                            }
                        }
                        makeGo();
                    }
                    break;
                    // Message state 2 re-enables input like state 0 but shows text child 2; the
                    // non-domobile branch also requests focus for the screen.
                    case 2: {
                        if (domobile) {
                            nameField.setEnabled(true);
                            chk_saveName.setEnabled(true);
                            aboutBtn.setEnabled(true);
                            fillinListBtn.setEnabled(true);

                            goBtn.setEnabled(true);
                            digCertBtn.setEnabled(true);
                            textField.setDisplayedChild(2);

                            showKeyboard(true, textInputs);
                        } else {
                            aboutBtn.setEnabled(true);
                            textField.setDisplayedChild(2);
                            nameField.setEnabled(true);
                            passwordField.setEnabled(true);
                            computerNameField.setEnabled(true);
                            validateFields();
                            fillinListBtn.setEnabled(true);

                            digCertBtn.setEnabled(true);
                            if (ctx.prefs_cse) {
                                digCertBtn.setVisibility(View.VISIBLE);
                                digCertBtn.setPressed(false);
                            } else {
                                digCertBtn.setVisibility(View.GONE);
                            }
                            toAnotherModeBtn.setEnabled(true);
                            showKeyboard(true, textInputs);
                            requestFocus();
                        }
                        makeGo();
                    }
                    break;
                    // Message state 3 is set only from non-domobile code in this screen and
                    // touches fields that exist only in that layout.
                    case 3: {
                        aboutBtn.setEnabled(true);
                        textField.setDisplayedChild(3);
                        nameField.setEnabled(true);
                        passwordField.setEnabled(true);
                        computerNameField.setEnabled(true);
                        validateFields();
                        fillinListBtn.setEnabled(true);

                        digCertBtn.setEnabled(true);
                        if (ctx.prefs_cse) {
                            digCertBtn.setVisibility(View.VISIBLE);
                            digCertBtn.setPressed(false);
                        } else {
                            digCertBtn.setVisibility(View.GONE);
                        }
                        toAnotherModeBtn.setEnabled(true);

                        showKeyboard(true, textInputs);
                        makeGo();
                    }
                    break;
                    // Busy state: inputs, about, fill-in list and certificate buttons are disabled
                    // while Go stays enabled, text child 1 shows the progress bar and the keyboard
                    // is hidden.
                    case 1: {
                        if (domobile) {
                            nameField.setEnabled(false);
                            chk_saveName.setEnabled(false);
                            aboutBtn.setEnabled(false);
                            fillinListBtn.setEnabled(false);

                            goBtn.setEnabled(true);
                            digCertBtn.setEnabled(false);
                            digCertBtn.setVisibility(View.VISIBLE);
                            textField.setDisplayedChild(1);
                            progressbarField.setIndeterminate(false);
                            progressbarField.setIndeterminate(true);
                            showKeyboard(false, textInputs);
                        } else {
                            aboutBtn.setEnabled(false);
                            nameField.setEnabled(false);
                            computerNameField.setEnabled(false);
                            passwordField.setEnabled(false);
                            chk_savePar2.setEnabled(false);
                            chk_savePar1.setEnabled(false);
                            fillinListBtn.setEnabled(false);

                            digCertBtn.setEnabled(false);
                            // With certificate login the certificate button stays visible but
                            // disabled and is drawn pressed during the attempt.
                            if (ctx.prefs_cse) {
                                digCertBtn.setVisibility(View.VISIBLE);
                                digCertBtn.setPressed(true);
                            } else {
                                digCertBtn.setVisibility(View.GONE);
                            }
                            goBtn.setEnabled(true);
                            toAnotherModeBtn.setEnabled(false);
                            textField.setDisplayedChild(1);
                            progressbarField.setIndeterminate(true);
                            showKeyboard(false, textInputs);
                        }
                    }
                    break;
                    default:
                        break;
                }
            }

            @Override
            protected void onDestroy() {
                showKeyboard(false, textInputs);
            }

            // Marks that the user is leaving and returns false, so this screen does not consume
            // the Back key.
            @Override
            protected boolean onBackKey() {
                ctx.userExit = true;
                return false;
            }
            // Runs inside the queued login action. It logs out a session id left in preferences,
            // logs into the account and fetches its computer list; both must succeed. On success
            // it may restore the sort and filter passed in the launching intent, saves or clears
            // the account credentials according to the save flags, and shows the computer list
            // returning to retScreen. On failure it picks a page from the web login return code.
            private void connectToAccount(Screen retScreen, int onWaking) {
                ScreenParams params = (ScreenParams) getParams();


                SharedPreferences prefs = ctx.getSharedPreferences("prefs_sessionids", Context.MODE_PRIVATE);
                String sessionId = prefs.getString("prefs_server_session_id", null);

                if (sessionId != null) {
                    Log.e("milling", "\n==== leftover session id at start, calling logout!\n");
                    params.webLogin.logoutSession();
                }

                SessionManager.WebLogin.setPremium(true);
                // The list fetch runs only after a successful login because of the short-circuit,
                // so a failed login leaves params.compList untouched while a failed fetch sets it
                // to null.
                if (params.webLogin.accountLogin(params.url, params.accountName, params.accountPassword, cancelCmd, ctx)
                        && (params.compList = params.webLogin.getComputerList(cancelCmd)) != null) {
                    ComputerState[] compList = params.compList;
                    // Done once per session: the intent's account settings give the first sort
                    // order, sort label and group filter.
                    if (firstConnectToAccount) {
                        AccountSettings settings;
                        firstConnectToAccount = false;
                        Intent intent = ctx.getIntent();
                        settings = intent.getParcelableExtra("com.dorlatec.accountSettings");
                        if (settings != null) {
                            params.comparatorNum = settings.comparatorNum;
                            params.sortBtnText = settings.sortBtnText;
                            boolean found = false;
                            // The saved filter is kept only if at least one computer in the new
                            // list belongs to that group; otherwise it becomes null and the list
                            // later falls back to showing all groups.
                            if (settings.filterBtnText != null) {
                                for (ComputerState item : compList) {
                                    final String[] groups = item.getGroups();
                                    if (groups != null) {
                                        for (String group : groups) {
                                            if (settings.filterBtnText.equals(group)) {
                                                found = true;
                                                break;
                                            }
                                        }

                                        if (found) {
                                            break;
                                        }
                                    }
                                }
                            }

                            if (!found) {
                                settings.filterBtnText = null;
                            }
                            params.filterBtnText = settings.filterBtnText;

                            params.accountLogin = true;
                        }
                    }
                    // Each credential is stored when its save flag is set and cleared when not,
                    // and the flag itself is saved so the login screen can restore its switch.
                    if (params.save_accountName) {
                        ctx.prefs_accountName = params.accountName;
                        ctx.saveSetting(ctx.prefs_accountName, true);
                    } else {
                        ctx.prefs_accountName = null;
                        ctx.saveSetting(ctx.prefs_accountName, false);
                    }
                    ctx.prefs_saveAccountName = params.save_accountName;
                    ctx.saveSettingB("prefs_saveAccountName", ctx.prefs_saveAccountName);
                    if (params.save_accountPassword) {
                        ctx.prefs_accountPassword = params.accountPassword;
                        ctx.saveSetting(ctx.prefs_accountPassword, true);
                    } else {
                        ctx.prefs_accountPassword = null;
                        ctx.saveSetting(ctx.prefs_accountPassword, false);
                    }
                    ctx.prefs_saveAccountPassword = params.save_accountPassword;
                    ctx.saveSettingB("prefs_saveAccountPassword", ctx.prefs_saveAccountPassword);

                    computerListScreen.setNextScreen(retScreen, onWaking);
                    mainAnimator.setDisplayedChild(computerListScreen, 0);

                } else {
                    // A cancel or an expired account shows nothing here; the expired flag is reset
                    // so the next attempt starts clean.
                    if ((cancelCmd != null && cancelCmd.isCancelled()) || params.isExpired) {
                        if (params.isExpired) {
                            params.isExpired = false;
                        }
                    } else {
                        // Return code to page: 4 shows error child 1, 3002 and 3003 return to this
                        // login screen in state 2, 3001 shows child 5, 5 shows 4, 2 shows 2, 7
                        // shows 13, and anything else shows error child 0.
                        switch (params.webLogin.getRetCode()) {
                            case 4: {
                                error_page.setNextScreen(retScreen, onWaking);
                                mainAnimator.setDisplayedChild(error_page, 1);
                            }
                            break;
                            case 3002:
                            case 3003: {
                                mainAnimator.setDisplayedChild(loginScreen, 2);
                            }
                            break;
                            case 3001: {
                                error_page.setNextScreen(retScreen, onWaking);
                                mainAnimator.setDisplayedChild(error_page, 5);
                            }
                            break;
                            case 5: {
                                error_page.setNextScreen(retScreen, onWaking);
                                mainAnimator.setDisplayedChild(error_page, 4);
                            }
                            break;
                            case 2: {
                                error_page.setNextScreen(retScreen, onWaking);
                                mainAnimator.setDisplayedChild(error_page, 2);
                            }
                            break;
                            case 7: {
                                error_page.setNextScreen(retScreen, onWaking);
                                mainAnimator.setDisplayedChild(error_page, 13);
                            }
                            break;
                            default: {
                                error_page.setNextScreen(retScreen, onWaking);
                                mainAnimator.setDisplayedChild(error_page, 0);
                            }
                        }
                    }
                }
            }

        };

        // Saved-login screen for one computer: edits, saves or deletes the password stored for the
        // selected computer in LoginInfoList, keyed by that computer's certificate, and returns to
        // the screen recorded by setNextScreen.
        new AbstractScreen(ctx_, R.id.loginInfoScreen, R.layout.login_info_screen) {
            TextView[] textInputs;
            TextView cancelBtn;
            TextView saveBtn;
            EditText password;
            TextView compname;
            Screen computerListScreen;
            Screen certSelectScreen;
            Screen loginInfoScreen = this;
            TextView textPleaseEnter;
            SessionManager.CancelCmd cancelCmd;

            TextView descriptionLbl;
            ViewAnimator message;
            Button deleteBtn;

            @Override
            protected void onDestroy() {
                showKeyboard(false, textInputs);
            }

            @Override
            protected void onCreate(View rootView) {
                super.onCreate(rootView);

                // Captured once in onCreate; a password already in ScreenParams is shown straight
                // away.
                final ScreenParams params = (ScreenParams) getParams();

                certSelectScreen = Screen.findById(ctx, R.id.certSelectScreen);

                computerListScreen = Screen.findById(ctx, R.id.computerListScreen);

                compname = (TextView) findViewById(R.id.compname_lbl);

                password = (EditText) findViewById(R.id.complogin_input_password);
                password.setTypeface(Typeface.DEFAULT);

                if (params.password != null) {
                    password.setText(params.password);
                }

                // Save is enabled only while the trimmed password is non-empty.
                password.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable arg0) {
                        int length = password.getText().toString().trim().length();
                        saveBtn.setEnabled(length > 0);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }
                });


                textPleaseEnter = (TextView) findViewById(R.id.text_please_enter);


                cancelBtn = (TextView) findViewById(R.id.complogin_cancel_btn);
                // Cancel and Back both cancel a pending command if one exists, hide the keyboard
                // and return to the recorded screen.
                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (cancelCmd != null) {
                            cancelCmd.cancel();
                        }
                        showKeyboard(false, textInputs);
                        mainAnimator.setDisplayedChildBack(getNextScreen());
                    }
                });

                saveBtn = (TextView) findViewById(R.id.save_btn);
                // Online, the password is stored under the selected computer's certificate with a
                // null user name, then the screen returns. Offline, it clicks the computer list's
                // logout button, which logs out and shows the login screen in state 3.
                saveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (UIScreens.INTERNET_AVAILABLE) {
                            ScreenParams params = (ScreenParams) getParams();
                            if (params.selectedItem != null) {

                                    String cert = params.selectedItem.getCertificate();
                                    LoginInfoList list = new LoginInfoList(ctx);
                                    params.userName = null;
                                    params.password = password.getText().toString().trim();
                                    list.saveLoginInfo(cert, params);

                            }
                            showKeyboard(false, textInputs);
                            mainAnimator.setDisplayedChildBack(getNextScreen());
                        } else {
                            ((ArrowButton) computerListScreen.findViewById(R.id.logout_btn)).performClick();
                        }
                    }

                });
                descriptionLbl = (TextView) findViewById(R.id.description_lbl);

                // Hidden until onStateChanged finds stored info; deletion runs only after the
                // confirmation dialog's OK.
                deleteBtn = (Button) findViewById(R.id.delete_btn);
                deleteBtn.setVisibility(View.GONE);
                deleteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String msg = ctx.getResources().getString(R.string.dlg_are_you_sure_delete_info);
                        Runnable ok = new Runnable() {
                            @Override
                            public void run() {
                                ScreenParams params = (ScreenParams) getParams();
                                if (params.selectedItem != null) {
                                    String cert = params.selectedItem.getCertificate();
                                    LoginInfoList list = new LoginInfoList(ctx);
                                    list.deleteLoginInfo(cert);
                                }
                                showKeyboard(false, textInputs);
                                mainAnimator.setDisplayedChildBack(getNextScreen());
                            }

                        };
                        makeConfirmationDialog(msg, ok).show();
                    }
                });

                textInputs = (new TextView[]{password});
            }

            // Needs params.selectedItem set, which the computer list does before showing this
            // screen. State 3 disables the buttons; any other state refreshes the fields. Empty
            // means nothing is stored for the certificate, or, after a refill, that
            // params.password is null. With stored info but a null params.password, Delete is
            // hidden and the description shown.
            @Override
            protected void onStateChanged(View rootView, int state) {
                final ScreenParams params = (ScreenParams) getParams();
                String certificate = params.selectedItem.getCertificate();
                LoginInfoList infoList = new LoginInfoList(ctx);
                LoginInfo info = infoList.findLoginInfo(certificate);
                boolean empty = info == null;

                if (state != 3) {
                    // The password field is refilled on state 0 or when reinitComploginScreen was
                    // set, which the computer list does after finding a computer.
                    if (state == 0 || ctx.reinitComploginScreen) {
                        ctx.reinitComploginScreen = false;
                        if (params.password != null) {
                            password.setText(params.password);
                        } else {
                            password.setText("");
                        }
                        if (params.password == null) {
                            empty = true;
                        }
                    }

                    String password_ = password.getText().toString().trim();
                    int length = password_.length();
                    saveBtn.setEnabled(length > 0);
                    deleteBtn.setVisibility(empty ? View.GONE : View.VISIBLE);
                    descriptionLbl.setVisibility(empty ? View.VISIBLE : View.GONE);

                    deleteBtn.setEnabled(true);
                    cancelBtn.setEnabled(true);
                    cancelBtn.requestFocus();
                } else {
                    saveBtn.setEnabled(false);
                    deleteBtn.setEnabled(false);
                    cancelBtn.setEnabled(false);
                }

                // State 0 shows the prompt with the shortened computer name and opens the keyboard
                // for the password field.
                if (state == 0) {
                    String comp = params.computerName;
                    String foundMessage = ctx.getResources().getString(R.string.auto_authentication_msg, shortenString(comp));
                    textPleaseEnter.setText(foundMessage);
                    showKeyboard(true, textInputs, true);
                }

                // The header shows the nickname only when one exists; otherwise the previous text
                // stays.
                if (params.selectedItem.getNickname() != null) {
                    compname.setText(params.selectedItem.getNickname());
                }
            }

            @Override
            protected boolean onBackKey() {
                if (cancelCmd != null) {
                    cancelCmd.cancel();
                }
                showKeyboard(false, textInputs);
                mainAnimator.setDisplayedChildBack(getNextScreen());
                return true;
            }

        };

        // Wake-up page. State 1 runs a thread counting 30 seconds on a progress bar; state 2 asks
        // the web login whether the computer is awake and then shows the online page, an error
        // page or state 1 again. The buttons end a countdown early by setting cancelled and
        // nextState under threadSync.
        new AbstractScreen(ctx_, R.id.wakingUp_page, R.layout.wakingup_page) {
            WebView wv;
            TextView cancelBtn;
            TextView checknowBtn;
            TextView computerName;
            TextView nickname;
            ViewAnimator message;
            ProgressBar progressBar;
            Screen computerListScreen;
            Screen error_page;
            Screen online_page;

            Button resetBtn;

            // Set by the reset confirmation and consumed once by the next state 2 action, which
            // calls doReset before checking.
            boolean doReset = false;
            @Override
            protected void onCreate(View rootView) {
                super.onCreate(rootView);

                wv = (WebView)findViewById(R.id.webview);
                if (!UIScreens.isOSLessKitkat) {
                    WebSettings settings = wv.getSettings();
                    settings.setUseWideViewPort(true);
                    settings.setLoadWithOverviewMode(true);
                }

                computerListScreen = Screen.findById(ctx, R.id.computerListScreen);

                online_page = Screen.findById(ctx, R.id.online_page);

                error_page = Screen.findById(ctx, R.id.error_page);

                cancelBtn = (TextView) findViewById(R.id.cancel_btn);
                // The countdown thread sees cancelled at its next 500 ms tick and then applies
                // nextState 0, while this handler goes back to the previous screen at once.
                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        synchronized (threadSync) {
                            cancelled = true;
                            nextState = 0;
                        }
                        mainAnimator.setDisplayedChildBack(getNextScreen(), 0);
                    }
                });
                checknowBtn = (TextView) findViewById(R.id.checknow_btn);
                // Online, the countdown ends early and jumps to state 2, an immediate check.
                // Offline, domobile returns with state 2; otherwise, if the return target is the
                // computer list, its logout button is clicked, else the page returns with state 3.
                checknowBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        synchronized (threadSync) {
                            if (UIScreens.INTERNET_AVAILABLE) {
                                cancelled = true;
                                nextState = 2;
                            } else {
                                if (domobile) {
                                    mainAnimator.setDisplayedChildBack(getNextScreen(), 2);
                                } else {
                                    if (getNextScreen() == Screen.findById(ctx, R.id.computerListScreen)) {
                                        getNextScreen().findViewById(R.id.logout_btn).performClick();
                                    } else {
                                        mainAnimator.setDisplayedChildBack(getNextScreen(), 3);
                                    }
                                }
                            }
                        }
                    }
                });

                resetBtn = (Button) findViewById(R.id.reset_btn);
                // After confirmation, a reset is requested and the countdown ends early into state
                // 2, whose action runs doReset before checking.
                resetBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String msg = ctx.getResources().getString(R.string.dlg_are_you_sure_reboot);
                        Runnable ok = new Runnable() {
                            @Override
                            public void run() {
                                System.out.println("Resetting...");
                                synchronized (threadSync) {
                                    doReset = true;
                                    cancelled = true;
                                    nextState = 2;
                                }
                            }

                        };
                        makeConfirmationDialog(msg, ok).show();
                    }
                });

                progressBar = (ProgressBar)findViewById(R.id.progress_bar);

                View content = getView();
                content.setFocusable(true);
                content.setFocusableInTouchMode(true);
                setBackListener(content);
                content.requestFocus();
            }

            // Rebuilds the page text on every state: the description, the labelled name and an
            // underlined bold hint joined by a line break, loaded with the app's asset HTML folder
            // as base URL so relative references resolve there.
            @Override
            protected void onStateChanged(View rootView, final int state) {
                final ScreenParams params = (ScreenParams) getParams();

                String descr;
                String hint_title;
                String hint_descr;

                descr = ctx.getResources().getString(R.string.page_online_descr, 30);
                hint_title = ctx.getResources().getString(R.string.page_online_hint_title);
                hint_descr = ctx.getResources().getString(R.string.page_online_hint_descr);

                String computerNameLbl = ctx.getResources().getString(R.string.computer_name_label);
                String nicknameLbl = ctx.getResources().getString(R.string.nickname_label);
                // When the page returns to the computer list, the value is introduced as a
                // nickname; otherwise it is introduced as a computer name. The two "&nbsp;"
                // entities keep label and value apart in the HTML.
                String computerNameString = (getNextScreen() == computerListScreen ? nicknameLbl : computerNameLbl) + "&nbsp;&nbsp;" + params.computerName;

                String hintString = makeUnderlinedBold(hint_title) + "<br />" + hint_descr;

                setFontColor(0);
                String htmlString = makeHtmlConcat(null, false, 2, descr, computerNameString, hintString);
                wv.loadDataWithBaseURL("file:///android_asset/HTML", htmlString, "text/html", "utf-8", null);



                // All three buttons work only during the countdown (state 1); reset is shown only
                // when the web login reports isVPRO.
                cancelBtn.setEnabled(state == 1);
                checknowBtn.setEnabled(state == 1);
                resetBtn.setEnabled(state == 1);
                resetBtn.setVisibility(params.webLogin.isVPRO() ? View.VISIBLE : View.GONE);

                switch (state) {
                    case 0: {
                        progressBar.setIndeterminate(false);
                        progressBar.setProgress(0);
                    }
                    break;
                    // Clears the cancel flag and makes state 2 the default result, so a countdown
                    // left to finish leads to a check.
                    case 1: {
                        progressBar.setIndeterminate(false);
                        progressBar.setProgress(0);

                        synchronized (threadSync) {
                            cancelled = false;
                            nextState = 2;
                        }

                        setAction(new Runnable() {
                            @Override
                            public void run() {
                                // 60 steps of 500 ms give a TIMEOUT of 30,000 ms, and each step
                                // adds 100 / 60 ≈ 1.667 percent, so the bar reaches about 50 after
                                // 30 steps; the UI thread sets it to 100 at the end.
                                new Thread() {
                                    final private static int progressLoopCount = 60;
                                    final private static int progressQuant = 500;
                                    final private static int TIMEOUT = progressLoopCount * progressQuant;
                                    final private static float progressIncrement = 100.0f / progressLoopCount;

                                    @Override
                                    public void run() {
                                        final int fNextState;

                                        // The lock is held for the whole loop, but wait releases
                                        // it during each 500 ms pause, which is what lets the
                                        // buttons' synchronized blocks run. If cancelled is
                                        // already set, the loop is skipped and nextState is
                                        // applied at once; an interrupt returns without changing
                                        // the view state.
                                        synchronized (threadSync) {
                                            if (!cancelled) {
                                                float progress = 0.0f;
                                                int i;
                                                for (i = 0; i < progressLoopCount; ++i) {
                                                    try {
                                                        threadSync.wait(progressQuant);
                                                    } catch (InterruptedException e) {
                                                        Log.w(Config.TAG, e);
                                                        return;
                                                    }
                                                    if (cancelled) {
                                                        break;
                                                    }
                                                    progress += progressIncrement;
                                                    progressBar.setProgress((int) progress);
                                                }
                                            }


                                            // nextState is read while still holding the lock, so
                                            // the value set by whichever button ended the
                                            // countdown is the one applied.
                                            fNextState = nextState;
                                        }
                                        ctx.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressBar.setProgress(100);

                                                setViewState(fNextState);
                                            }
                                        });
                                    }
                                }.start();
                            }

                            @Override
                            public String toString() {
                                return "wakingUp_page, state #1";
                            }
                        });

                        notifyAction();
                    }
                    break;
                    // Check step: an awake computer goes to the online page (state 1 when
                    // returning to the computer list, otherwise 0). At web login step 1 or 2 a
                    // failed checkWakenUp shows error child 8, and a successful check that still
                    // reports asleep gives state 1, another countdown; any other step also gives
                    // state 1.
                    case 2: {
                        progressBar.setIndeterminate(false);
                        setAction(new Runnable() {
                            @Override
                            public void run() {
                                ScreenParams params = (ScreenParams) getParams();
                                int nextState;

                                if (doReset) {
                                    doReset = false;
                                    params.webLogin.doReset();
                                }

                                if (params.webLogin.isWakenUp()) {
                                    online_page.setNextScreen(getNextScreen());
                                    mainAnimator.setDisplayedChild(online_page, getNextScreen() != computerListScreen ? 0 : 1);
                                    nextState = 0;
                                } else {
                                    if (params.webLogin.getStep() == 1 || params.webLogin.getStep() == 2) {

                                        if (params.webLogin.checkWakenUp()) {
                                            if (params.webLogin.isWakenUp()) {
                                                online_page.setNextScreen(getNextScreen());
                                                mainAnimator.setDisplayedChild(online_page, getNextScreen() != computerListScreen ? 0 : 1);
                                                nextState = 0;
                                            } else {
                                                nextState = 1;
                                            }
                                        } else {
                                            error_page.setNextScreen(getNextScreen());
                                            mainAnimator.setDisplayedChild(error_page, 8);
                                            nextState = 0;
                                        }
                                    } else {
                                        nextState = 1;
                                    }
                                }



                                final int fNextState = nextState;
                                ctx.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setViewState(fNextState);
                                    }
                                });

                            }

                            @Override
                            public String toString() {
                                return "wakingUp_page, state #2";
                            }
                        });
                        progressBar.setIndeterminate(true);

                        notifyAction();
                    }
                    break;
                    default:
                        break;
                }

            }

            // Shared between the UI thread and the countdown thread; cancelled and nextState are
            // read and written inside synchronized (threadSync) blocks.
            private boolean cancelled = false;
            private Object threadSync = new Object();
            private int nextState = 0;

            @Override
            protected void onDestroy() {

                if (wv != null) {
                    wv.destroy();
                }
            }

            // Back behaves like Cancel: the countdown ends into state 0 and the page returns to
            // its recorded screen.
            @Override
            protected boolean onBackKey() {
                synchronized (threadSync) {
                    cancelled = true;
                    nextState = 0;
                }
                mainAnimator.setDisplayedChildBack(getNextScreen(), 0);
                return true;
            }

        };

        // Computer list screen: shows the account's computers sorted and filtered per
        // ScreenParams, connects to online ones, wakes offline ones that allow it, and reloads the
        // list on refresh. onStateChanged uses 0 to redraw, 1 to reconnect the selected computer
        // after it woke, and 2 to reload.
        new AbstractScreen(ctx_, R.id.computerListScreen, R.layout.computer_list) {
            TextView logoutBtn;
            Button sortBtn;
            Button filterBtn;
            Screen loginScreen;
            Screen compListSorting;
            Screen compListFilter;
            Screen error_page;
            Screen computerListScreen;
            View refreshBtn;
            Screen comppasswordScreen;
            Screen certSelectScreen;
            Screen wakingUp_page;
            Screen online_page;

            BlockingListView listView;
            ComputerListAdapter adapter;

            Screen loginInfoScreen;
            String filterOptionsAll;
            RelativeLayout header;

            // Command of the latest connect or wakeup; Back cancels it.
            SessionManager.CancelCmd cancelCmd;

            boolean logoutBtnClicked = false;

            View.OnClickListener refreshListener;

            @Override
            protected void onCreate(View rootView) {
                super.onCreate(rootView);

                header = (RelativeLayout)findViewById(R.id.header);

                loginScreen = Screen.findById(ctx, R.id.loginScreen);
                computerListScreen = Screen.findById(ctx, R.id.computerListScreen);
                compListFilter = Screen.findById(ctx, R.id.compListFilter);
                compListSorting = Screen.findById(ctx, R.id.compListSorting);
                error_page = Screen.findById(ctx, R.id.error_page);
                comppasswordScreen = Screen.findById(ctx, R.id.comppasswordScreen);
                loginInfoScreen = Screen.findById(ctx, R.id.loginInfoScreen);
                certSelectScreen = Screen.findById(ctx, R.id.certSelectScreen);
                wakingUp_page = Screen.findById(ctx, R.id.wakingUp_page);
                online_page = Screen.findById(ctx, R.id.online_page);

                final ScreenParams scrParams = (ScreenParams) getParams();

                filterOptionsAll = ctx.getBaseContext().getString(R.string.filter_options_all);

                listView = (BlockingListView)findViewById(R.id.comp_list_view);

                // An empty array keeps the adapter and the later sort from receiving null before
                // the first fetch.
                if (scrParams.compList == null) {
                    scrParams.compList = new ComputerState[0];
                }
                ViewAnimator headSelector = (ViewAnimator)findViewById(R.id.head_selector);
                headSelector.setDisplayedChild(UIScreens.isTablet ? 1 : 0);
                if (!UIScreens.isTablet) {
                    TextView status_line = (TextView)findViewById(R.id.list_status);
                    // Right padding in pixels computed with integer division: a desktopWidth of
                    // 1080 gives 540 - 90 - 88 = 362.
                    status_line.setPadding(0, 0, UIScreens.desktopWidth / 2 - UIScreens.desktopWidth/12 - 88, 0);
                }
                if (UIScreens.isSmallTablet && UIScreens.isPortrait) {
                    computerListScreen.findViewById(R.id.grey_logo).setVisibility(View.GONE);
                    computerListScreen.findViewById(R.id.lbl_groupby).setVisibility(View.GONE);
                    computerListScreen.findViewById(R.id.lbl_sortby).setVisibility(View.GONE);

                }

                GlassPaneLinearLayout pane = (GlassPaneLinearLayout)findViewById(R.id.glass_pane);
                pane.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                adapter = new ComputerListAdapter(ctx, listView, pane, scrParams.compList);
                // The adapter's own item listener opens the saved-login screen for that computer
                // in state 0, filling ScreenParams from stored info for its certificate or
                // clearing the login fields when none exists.
                adapter.setOnListItemClickListener(new ComputerListAdapter.OnListItemClickListener() {
                    @Override
                    public void onItemClick(int position, ComputerState item, View view) {
                        ScreenParams params = (ScreenParams) getParams();
                        params.selectedItem = item;
                        params.computerName = item.getNickname();

                        setParams(params);

                        String certificate = params.selectedItem.getCertificate();

                        LoginInfoList list = new LoginInfoList(ctx);
                        LoginInfo found = list.findLoginInfo(certificate);
                        if (found != null) {
                            found.fillWithLoginInfo(params);
                        } else {
                            LoginInfo.cleanLoginInfo(params);
                        }

                        loginInfoScreen.setNextScreen(computerListScreen);
                        mainAnimator.setDisplayedChild(loginInfoScreen, 0);
                    }
                });

                listView.setAdapter(adapter);

                // Row tap: offline connectivity logs out; a blocked list ignores the tap; an
                // online computer is connected with its stored login; an offline one is woken only
                // if wakeup is allowed, and any other computer is ignored.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            if (UIScreens.INTERNET_AVAILABLE) {
                                if (listView.isBlocked()) {
                                    return;
                                }
                                ComputerState item = (ComputerState) adapter.getItem(position);
                                if (view instanceof BoundsChangeRelativeLayout) {
                                    BoundsChangeRelativeLayout rv = (BoundsChangeRelativeLayout) view;
                                    rv.notifyBoundsChanged();
                                }
                                // With certificate login the chosen alias is reset before each
                                // attempt, so connect can pick the only certificate again or ask
                                // for one.
                                if (ctx.prefs_cse) {
                                    SessionManager.KeystoreManager.getInstance().setCertAlias(null, ctx.getApplicationContext());
                                }
                                if (item.isOnline()) {
                                    ScreenParams params = (ScreenParams) getParams();
                                    params.selectedItem = item;
                                    params.computerName = item.getNickname();

                                    String certificate = params.selectedItem.getCertificate();

                                    LoginInfoList list = new LoginInfoList(ctx);
                                    LoginInfo found = list.findLoginInfo(certificate);
                                    if (found != null) {
                                        found.fillWithLoginInfo(params);
                                    } else {
                                        LoginInfo.cleanLoginInfo(params);
                                    }

                                    connect(position, item);
                                } else if (item.isWakeupAllowed()) {
                                    wakeup(position, item);
                                }
                            } else {
                                findViewById(R.id.logout_btn).performClick();

                            }
                    }
                });

                logoutBtn = (TextView)findViewById(R.id.logout_btn);
                // The web session is logged out first; the login screen is then shown in its
                // default state, or in message state 3 when offline.
                logoutBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        logoutBtnClicked = true;
                        ScreenParams params = (ScreenParams) getParams();
                        params.webLogin.logoutSession();
                        if (UIScreens.INTERNET_AVAILABLE) {
                            mainAnimator.setDisplayedChildBack(loginScreen);
                        } else {
                            mainAnimator.setDisplayedChildBack(loginScreen, 3);
                        }

                    }
                });

                filterBtn = (Button)findViewById(R.id.filter_btn);
                filterBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        compListFilter.setNextScreen(computerListScreen);
                        mainAnimator.setDisplayedChild(compListFilter);
                    }
                });

                sortBtn = (Button)findViewById(R.id.sort_btn);
                sortBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        compListSorting.setNextScreen(computerListScreen);
                        mainAnimator.setDisplayedChild(compListSorting);
                    }
                });

                refreshBtn = findViewById(R.id.refresh_btn);
                // Reload action: the previous list is kept aside while a new one is fetched behind
                // a cancellable progress message. A cancelled fetch restores the old list; any
                // other failure shows an error page returning to the login screen; success
                // redisplays this screen in state 0, which re-sorts and re-filters.
                refreshListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Runnable act = new Runnable() {
                            @Override
                            public void run() {
                                ScreenParams params = (ScreenParams) getParams();

                                SessionManager.CancelCmd reloadCancelCmd = new SessionManager.CancelCmd();

                                final UIScreens.ProgressMsg msg = ctx.new ProgressMsg(ctx.getResources().getString(
                                        R.string.dlg_reloading_list), reloadCancelCmd);

                                ComputerState[] prevCompList = params.compList;
                                params.compList = null;

                                Screen retScreen = loginScreen;

                                params.compList = params.webLogin.getComputerList(reloadCancelCmd);

                                msg.dismiss();

                                ctx.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listView.onRefreshComplete();
                                    }
                                });
                                if (params.compList == null) {
                                    if (!reloadCancelCmd.isCancelled()) {
                                        // Return code to error child: 4 gives 1, 3001 gives 5, 5
                                        // gives 4, 7 gives 13, and both 2 and any other code give
                                        // 2.
                                        switch (params.webLogin.getRetCode()) {
                                            case 4: {
                                                error_page.setNextScreen(retScreen, 0);
                                                mainAnimator.setDisplayedChild(error_page, 1);
                                            }
                                            break;
                                            case 3001: {
                                                error_page.setNextScreen(retScreen, 0);
                                                mainAnimator.setDisplayedChild(error_page, 5);
                                            }
                                            break;
                                            case 5: {
                                                error_page.setNextScreen(retScreen, 0);
                                                mainAnimator.setDisplayedChild(error_page, 4);
                                            }
                                            break;
                                            case 2: {
                                                error_page.setNextScreen(retScreen, 0);
                                                mainAnimator.setDisplayedChild(error_page, 2);
                                            }
                                            break;
                                            case 7: {
                                                error_page.setNextScreen(retScreen, 0);
                                                mainAnimator.setDisplayedChild(error_page, 13);
                                            }
                                            break;
                                            default: {
                                                error_page.setNextScreen(retScreen, 0);
                                                mainAnimator.setDisplayedChild(error_page, 2);
                                            }
                                        }
                                    } else {
                                        params.compList = prevCompList;
                                        mainAnimator.setDisplayedChild(computerListScreen, 0);
                                    }
                                } else {
                                    mainAnimator.setDisplayedChild(computerListScreen, 0);
                                }

                            }
                        };
                        setAction(act);
                        notifyAction();

                    }
                };
                refreshBtn.setOnClickListener(refreshListener);

                // Pull-to-refresh runs the same reload as the refresh button.
                listView.setOnRefreshListener(new PullToRefresh.OnRefreshListener() {
                    @Override
                    public void onRefresh() {

                        refreshListener.onClick(refreshBtn);
                    }
                });

                CharSequence[] sortOptionsShort;
                sortOptionsShort = ctx.getResources().getTextArray(R.array.sort_options_short);

                // Until a sort is chosen, the label uses the first short option, which matches
                // comparator 0.
                if (sortOptionsShort != null && sortOptionsShort.length > 0) {
                    sortBtn.setText(ctx.getResources().getString(R.string.sort_options_format, sortOptionsShort[0]));
                }

                View content = getView();
                content.setFocusable(true);
                content.setFocusableInTouchMode(true);
                setBackListener(content);
                content.requestFocus();
            }

            // Turns the header buttons on or off together; list rows are blocked separately by the
            // adapter selection.
            private void setEnabled(boolean en) {
                filterBtn.setEnabled(en);
                sortBtn.setEnabled(en);
                logoutBtn.setEnabled(en);
                refreshBtn.setEnabled(en);
                getView().requestFocus();
            }

            @Override
            protected void onStateChanged(View rootView, final int state) {

                // Every state starts with no row selected and the buttons enabled; the connect and
                // reconnect paths disable them again.
                adapter.unselectAll();
                setEnabled(true);

                final ScreenParams params = (ScreenParams) getParams();

                params.listAdapter = (ComputerListAdapter) listView.getAdapter();

                // A null filter becomes the "all" option, so the filter button always has text.
                if (params.filterBtnText == null) {
                    params.filterBtnText = filterOptionsAll;
                }

                if (params.filterBtnText != null) {
                    filterBtn.setText(params.filterBtnText);
                }

                if (params.sortBtnText != null) {
                    sortBtn.setText(params.sortBtnText);
                }

                ComputerState itemFound = null;
                switch (state) {
                    case 0: {
                        final ComputerState[] items;
                        ComputerState[] shownItems = null;

                        params.selectedItem = null;

                        items = params.compList;

                        if (params.compList != null) {
                            // Arrays.sort reorders params.compList in place, since items refers to
                            // the same array; an out-of-range comparatorNum is reset to 0 and the
                            // list sorted by nickname.
                            if (params.comparatorNum >= 0 && params.comparatorNum < IITScreenCreator.sortComparators.length) {
                                Arrays.sort(items, IITScreenCreator.sortComparators[params.comparatorNum]);
                            } else {
                                params.comparatorNum = 0;
                                Arrays.sort(items, IITScreenCreator.sortComparators[0]);
                            }
                        }

                        // Only computers whose groups contain the filter text are kept. If none
                        // match, shownItems stays null and the full sorted list is shown: filter
                        // "lab" over computers in groups "office" and "home" shows all of them.
                        if (params.filterBtnText != null && !params.filterBtnText.equals(filterOptionsAll)) {
                            List<ComputerState> selItems = new ArrayList<ComputerState>();
                            boolean found;
                            for (ComputerState item : items) {
                                found = false;
                                final String[] groups = item.getGroups();
                                if (groups != null) {
                                    for (String group : groups) {
                                        if (params.filterBtnText.equals(group)) {
                                            found = true;
                                            break;
                                        }
                                    }

                                    if (found) {
                                        selItems.add(item);
                                    }
                                }
                            }

                            if (selItems.size() > 0) {
                                ComputerState[] a = new ComputerState[selItems.size()];
                                selItems.toArray(a);
                                adapter.setItems(a);
                                shownItems = adapter.getItems();
                            }
                        }

                        if (shownItems == null) {
                             adapter.setItems(items);
                             adapter.getItems();
                        }

                    }
                    break;
                    // Reconnect after wake-up: the selected computer is found in the shown items
                    // by equals; if absent, nothing happens. Otherwise the buttons are disabled
                    // and, after 300 ms on a worker thread, a fresh list is fetched and the URL of
                    // the matching online entry is copied onto the selected item.
                    case 1: {
                        final ComputerState[] items = adapter.getItems();
                        int pos = -1;
                        if (params.selectedItem != null) {
                            for (int i = 0; i < items.length; i++) {
                                ComputerState item = items[i];
                                if (item.equals(params.selectedItem)) {
                                    itemFound = item;
                                    pos = i;
                                    break;
                                }
                            }
                        }
                        if (itemFound != null) {
                            setEnabled(false);

                            adapter.selectItem(pos);
                            final ComputerState finalItem = itemFound;
                            final int position = pos;

                                new Thread() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(300);
                                        } catch (InterruptedException e) {
                                            Log.w(Config.TAG, e);
                                            return;
                                        }

                                        ScreenParams params = (ScreenParams) getParams();
                                        params.compList = params.webLogin.getComputerList();
                                        if (params.compList != null) {
                                            for (ComputerState item : params.compList) {
                                                if (item.equals(finalItem) && item.isOnline()) {
                                                    finalItem.setUrl(item.getUrl());
                                                    break;
                                                }
                                            }
                                        }

                                        // Only the selected item's own isOnline decides whether to
                                        // connect; the connect call runs on the UI thread because
                                        // it touches the adapter and buttons.
                                        if (finalItem.isOnline()) {
                                            NetDialog.doInUiThread(ctx, new Runnable() {
                                                @Override
                                                public void run() {
                                                    adapter.notifyDataSetChanged();
                                                    adapter.selectItem(position);

                                                    connect(position, finalItem);
                                                }
                                            });
                                        }

                                    }
                                }.start();

                        }
                    }
                    break;
                    case 2: {
                        refreshListener.onClick(refreshBtn);
                    }
                    break;

                }

            }

            // Marks the row busy with a new cancel command, then queues an action that waits two
            // seconds behind a progress message and looks the computer up by certificate. On
            // success it logs in with stored credentials when present (non-domobile only), then
            // either quits or opens the password screen. On failure it stores itself as
            // loginAction for a retry and shows an error, certificate or wake-up page from the
            // return code.
            private void connect(final int position, final ComputerState finalItem) {
                Log.d(Config.TAG, "Connect...");
                cancelCmd = new SessionManager.CancelCmd();

                setEnabled(false);
                adapter.selectItem(position, cancelCmd);
                ((ScreenParams) getParams()).computerName = finalItem.getNickname();
                setAction(new Runnable() {
                    @Override
                    public void run() {
                        UIScreens.ProgressMsg msg = ctx.new ProgressMsg(ctx.getResources().getString(R.string.dlg_connecting),
                                cancelCmd,
                                true);

                        ScreenParams params = (ScreenParams) getParams();

                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            Log.w(Config.TAG, e);
                        }

                        boolean needPassword = true;
                        int childIndex = 0;
                        boolean recallLogin = false;

                        RetBoolean isCert = null;
                        if (ctx.prefs_cse) {
                            isCert = new RetBoolean(false);
                        }

                        // The callback fills params.userName from the lookup only when no user
                        // name was stored; otherwise the returned name is ignored.
                        RetVal<String> retLogin = null;
                        if (params.userName == null) {
                            retLogin = val -> params.userName = val;
                        } else {
                            retLogin = val -> { };
                        }

                        if (params.webLogin.findComputerByCert(finalItem.getCertificate(), isCert, retLogin, cancelCmd)) {

                            ctx.reinitComploginScreen = true;

                            // A failed stored login with a non-zero return code opens the password
                            // screen at child 2 for code 1003 and child 1 otherwise; a zero code
                            // or no stored credentials opens child 0.
                            if (!domobile && params.userName != null && params.password != null) {
                                if (params.webLogin.doLogin(params.userName, params.password, cancelCmd)) {
                                    needPassword = false;
                                    childIndex = 0;
                                } else {
                                    if (params.webLogin.getRetCode() != 0) {
                                        needPassword = true;
                                        childIndex = params.webLogin.getRetCode() == 1003 ? 2 : 1;
                                    } else {
                                        childIndex = 0;
                                    }
                                }
                            } else {
                                childIndex = 0;
                            }

                            msg.dismiss();

                            // Cancelled after the lookup: the web login is logged out and the list
                            // is re-enabled without leaving this screen.
                            if (cancelCmd != null && cancelCmd.isCancelled()) {
                                if (params.webLogin != null) {
                                    params.webLogin.logout();
                                }
                                ctx.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.unselectAll();
                                        setEnabled(true);
                                    }
                                });
                                return;
                            }

                            // A successful stored login calls quit on the UI thread and leaves the
                            // list disabled; otherwise the password screen opens and returns to
                            // this list.
                            if (needPassword) {
                                comppasswordScreen.setNextScreen(computerListScreen);
                                mainAnimator.setDisplayedChild(comppasswordScreen, childIndex);
                            } else {
                                ctx.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        quit();
                                    }
                                });
                            }
                        } else {
                            msg.dismiss();

                            params.loginAction = new Runnable() {
                                @Override
                                public void run() {
                                    connect(position, finalItem);
                                }
                            };

                            if (cancelCmd.isCancelled()) {
                                if (params.webLogin != null) {
                                    params.webLogin.logout();
                                }
                            } else {
                                // Failure pages: 4 gives error child 1, 7 gives 13, 5 gives 4;
                                // certificate problems go to certificate handling; 4002 or 4006 on
                                // a wakeable computer gives child 6 with the computer selected;
                                // anything else gives child 7.
                                int retCode = params.webLogin.getRetCode();
                                Screen retScreen = computerListScreen;
                                if (retCode == 4) {
                                    error_page.setNextScreen(retScreen, 0);
                                    mainAnimator.setDisplayedChild(error_page, 1);
                                } else if (retCode == 7) {
                                    error_page.setNextScreen(retScreen, 0);
                                    mainAnimator.setDisplayedChild(error_page, 13);
                                } else if (retCode == 5) {
                                    error_page.setNextScreen(retScreen, 0);
                                    mainAnimator.setDisplayedChild(error_page, 4);
                                } else if (ctx.prefs_cse && isCert.isTrue()) {
                                    // With exactly one certificate and no alias chosen yet, that
                                    // alias is set and loginAction runs again after one second.
                                    // Otherwise the certificate selection screen opens, with
                                    // isCertError true when an alias had already been chosen.
                                    boolean aliasesIsNull = false;
                                    if (SessionManager.KeystoreManager.getInstance().getCertAlias() == null) {
                                        aliasesIsNull = true;
                                    }
                                    KeyStore ks = SessionManager.KeystoreManager.getInstance().readKeystore();
                                    try {
                                        // With a single certificate and none chosen yet, pick it and retry.
                                        if (ks.size() == 1 && aliasesIsNull) {
                                            Enumeration<String> aliases = ks.aliases();
                                            String entryAlias = aliases.nextElement();
                                            SessionManager.KeystoreManager.getInstance().setCertAlias(entryAlias, ctx.getApplicationContext());
                                            recallLogin = true;
                                            ctx.mainHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ScreenParams params = (ScreenParams)getParams();
                                                    params.loginAction.run();
                                                }
                                            }, 1000);
                                        }

                                    } catch (KeyStoreException e) {
                                        Log.d(Config.TAG, e.toString());
                                    }
                                    if (!recallLogin) {
                                        if (!aliasesIsNull) {
                                            params.isCertError = true;
                                        } else {
                                            params.isCertError = false;
                                        }
                                        certSelectScreen.setNextScreen(retScreen, 0);
                                        mainAnimator.setDisplayedChild(certSelectScreen, 0);
                                    }
                                } else if ((retCode == 4002 || retCode == 4006)
                                        && finalItem.isWakeupAllowed()) {
                                    params.computerName = finalItem.getNickname().trim();
                                    params.selectedItem = finalItem;
                                    error_page.setNextScreen(computerListScreen);
                                    mainAnimator.setDisplayedChild(error_page, 6);
                                } else {
                                    error_page.setNextScreen(computerListScreen);
                                    mainAnimator.setDisplayedChild(error_page, 7);
                                }

                            }
                        }
                        // recallLogin skips re-enabling so the list stays busy during the delayed
                        // retry; needPassword is still true on every failure path.
                        if (!recallLogin) {
                            if (needPassword) {
                                NetDialog.doInUiThread(ctx, new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.unselectAll();
                                        setEnabled(true);
                                    }
                                });
                            }
                        }

                    }

                    @Override
                    public String toString() {
                        return "computerListScreen.connect";
                    }
                });

                notifyAction();
            }

            // Same pattern as connect for an offline computer: after one second it starts a wakeup
            // by certificate. On success the wake-up page opens in state 1, and once it is shown
            // the row is released. On failure it stores itself as loginAction and maps the return
            // code to a page.
            private void wakeup(final int position, final ComputerState finalItem) {
                Log.d(Config.TAG, "Starting wakeup...");
                cancelCmd = new SessionManager.CancelCmd();

                setEnabled(false);
                adapter.selectItem(position, cancelCmd);

                setAction(new Runnable() {
                    @Override
                    public void run() {

                        ScreenParams params = (ScreenParams) getParams();

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            Log.w(Config.TAG, e);
                        }

                        if (params.webLogin.startWakeupByCert(finalItem.getCertificate(), cancelCmd)) {
                            Log.d(Config.TAG, "Waking up...");
                            params.computerName = finalItem.getNickname().trim();
                            params.selectedItem = finalItem;
                            wakingUp_page.setNextScreen(computerListScreen);
                            mainAnimator.setDisplayedChild(wakingUp_page, 1, new Runnable() {

                                @Override
                                public void run() {
                                    adapter.unselectAll();
                                    setEnabled(true);
                                }

                            });

                        } else {
                            params.loginAction = new Runnable() {
                                @Override
                                public void run() {
                                    wakeup(position, finalItem);
                                }
                            };

                            boolean recallLogin = false;
                            if (cancelCmd.isCancelled()) {
                                if (params.webLogin != null) {
                                    params.webLogin.logout();
                                }
                            } else {
                                // Return code to page: 2003 gives error child 9, 2002 gives 10,
                                // 2444 gives 11, 2001 gives 12, 2007 opens the online page in
                                // state 1, 4004 with certificate login goes to certificate
                                // handling, and anything else gives error child 8.
                                int ret_code = params.webLogin.getRetCode();
                                if (ret_code == 2003) {
                                    error_page.setNextScreen(computerListScreen);
                                    mainAnimator.setDisplayedChild(error_page, 9);
                                } else if (ret_code == 2002) {
                                    error_page.setNextScreen(computerListScreen);
                                    mainAnimator.setDisplayedChild(error_page, 10);
                                } else if (ret_code == 2444) {
                                    error_page.setNextScreen(computerListScreen);
                                    mainAnimator.setDisplayedChild(error_page, 11);
                                } else if (ret_code == 2001) {
                                    error_page.setNextScreen(computerListScreen);
                                    mainAnimator.setDisplayedChild(error_page, 12);
                                } else if (ret_code == 2007) {
                                    params.selectedItem = finalItem;
                                    params.computerName = finalItem.getNickname().trim();

                                    online_page.setNextScreen(computerListScreen);
                                    mainAnimator.setDisplayedChild(online_page, 1);
                                } else if (ctx.prefs_cse && ret_code == 4004) {
                                    boolean aliasesIsNull = false;
                                    if (SessionManager.KeystoreManager.getInstance().getCertAlias() == null) {
                                        aliasesIsNull = true;
                                    }
                                    KeyStore ks = SessionManager.KeystoreManager.getInstance().readKeystore();
                                    try {
                                        // With a single certificate and none chosen yet, pick it and retry.
                                        if (ks.size() == 1 && aliasesIsNull) {
                                            Enumeration<String> aliases = ks.aliases();
                                            String entryAlias = aliases.nextElement();
                                            SessionManager.KeystoreManager.getInstance().setCertAlias(entryAlias, ctx.getApplicationContext());
                                            recallLogin = true;
                                            ctx.mainHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ScreenParams params = (ScreenParams)getParams();
                                                    params.loginAction.run();
                                                }
                                            }, 1000);
                                        }

                                    } catch (KeyStoreException e) {
                                        Log.d(Config.TAG, e.toString());
                                    }
                                    if (!recallLogin) {
                                        if (!aliasesIsNull) {
                                            params.isCertError = true;
                                        } else {
                                            params.isCertError = false;
                                        }
                                        certSelectScreen.setNextScreen(computerListScreen, 0);
                                        mainAnimator.setDisplayedChild(certSelectScreen, 0);
                                    }
                                } else {
                                    error_page.setNextScreen(computerListScreen);
                                    mainAnimator.setDisplayedChild(error_page, 8);
                                }
                            }
                            // The row is released on every failure except a scheduled certificate
                            // retry, which keeps the list busy until it runs.
                            if (!recallLogin) {
                                NetDialog.doInUiThread(ctx, new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.unselectAll();
                                        setEnabled(true);
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public String toString() {
                        return "computerListScreen.wakeup";
                    }

                });
                notifyAction();
            }

            // Back cancels any pending command; the list view gets the key first, and only when it
            // does not use it does the screen return to login.
            @Override
            protected boolean onBackKey() {
                if (cancelCmd != null) {
                    cancelCmd.cancel();
                }
                if (!listView.onBackKey()) {
                    mainAnimator.setDisplayedChildBack(loginScreen);
                }
                return true;
            }

        };

        // Group filter picker rebuilt on each display from the groups in ScreenParams.compList:
        // the "all" option first, then each distinct group in sorted order, as radio rows. Tapping
        // a row stores its text as filterBtnText and shows the computer list.
        new AbstractScreen(ctx_, R.id.compListFilter, R.layout.complist_filter) {
            String[] filterOptions;
            String filterOptionsAll;
            RadioButton[] radioBtns;
            View[] radioItems;
            int radioSelected;
            ViewGroup radioGroup;
            Screen computerListScreen;

            @Override
            protected void onCreate(View rootView) {
                super.onCreate(rootView);

                computerListScreen = Screen.findById(ctx, R.id.computerListScreen);

                final ScreenParams scrParams = (ScreenParams) getParams();

                filterOptionsAll = ctx.getBaseContext().getString(R.string.filter_options_all);

                TextView closeBtn = (TextView) findViewById(R.id.close_btn);
                closeBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mainAnimator.setDisplayedChildBack(getNextScreen());
                    }
                });

                radioGroup = (ViewGroup) findViewById(R.id.radio_group);

                final View content = getView();
                content.setFocusable(true);
                content.setFocusableInTouchMode(true);
                setBackListener(content);
                content.requestFocus();

            }

            @Override
            protected void onStateChanged(View rootView, int state) {

                // Rows from the previous display are removed because the group set may have
                // changed with a reload.
                radioGroup.removeAllViews();

                final ScreenParams scrParams = (ScreenParams) getParams();
                Set<String> uniqueNames = new HashSet<String>();

                for (ComputerState item : scrParams.compList) {
                    final String[] groups = item.getGroups();
                    if (groups != null) {
                        for (int i = 0; i < groups.length; i++) {
                            uniqueNames.add(groups[i]);
                        }
                    }
                }

                // One extra slot for the "all" entry: groups "b", "a", "a" give three options,
                // "all", "a", "b".
                filterOptions = new String[uniqueNames.size() + 1];
                filterOptions[0] = filterOptionsAll;

                if (uniqueNames.size() > 0) {
                    Object[] a = uniqueNames.toArray();
                    Arrays.sort(a);
                    System.arraycopy(a, 0, filterOptions, 1, uniqueNames.size());
                }

                radioBtns = new RadioButton[filterOptions.length];
                radioItems = new View[filterOptions.length];
                LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                int count = 0;
                radioSelected = 0;

                for (final String name : filterOptions) {

                    View row = inflater.inflate(R.layout.complist_filter_row, null);

                    TextView textView = (TextView) row.findViewById(R.id.text);
                    textView.setText(name);
                    RadioButton radioBtn = (RadioButton) row.findViewById(R.id.radio_btn);
                    // The radio button ignores taps so the whole row handles them; it also gets
                    // the Back listener.
                    radioBtn.setClickable(false);
                    setBackListener(radioBtn);
                    final int fcount = count;

                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Checks move only when a different row is tapped, but the filter is
                            // stored and the list shown in both cases.
                            if (radioItems[radioSelected] != v) {
                                radioBtns[radioSelected].setChecked(false);

                                radioBtns[fcount].setChecked(true);
                                radioSelected = fcount;
                            }

                            ScreenParams scrParams = (ScreenParams) getParams();

                            scrParams.filterBtnText = filterOptions[fcount];

                            mainAnimator.setDisplayedChild(computerListScreen);
                        }
                    });

                    radioBtns[count] = radioBtn;
                    radioItems[count] = row;

                    radioGroup.addView(row);

                    // Preselects the row equal to the current filter; with no match the "all" row
                    // at index 0 stays selected.
                    if (filterOptions[count].equals(scrParams.filterBtnText)) {
                        radioSelected = count;
                    }
                    count++;
                }
                radioBtns[radioSelected].setChecked(true);
                radioGroup.requestLayout();
            }

            @Override
            protected boolean onBackKey() {
                mainAnimator.setDisplayedChildBack(getNextScreen());
                return true;
            }
        };

        // Sort order picker sharing the filter layout but built once in onCreate from
        // R.array.sort_options. A row's index becomes comparatorNum, an index into
        // sortComparators, and its label comes from sort_options_format with the short option at
        // the same index.
        new AbstractScreen(ctx_, R.id.compListSorting, R.layout.complist_filter) {
            CharSequence filterOptions[];
            CharSequence filterOptionsShort[];
            RadioButton[] radioBtns;
            View[] radioItems;
            int radioSelected;
            ViewGroup radioGroup;
            Screen computerListScreen;
            String filterOptionsFormat;

            @Override
            protected void onCreate(View rootView) {
                super.onCreate(rootView);

                computerListScreen = Screen.findById(ctx, R.id.computerListScreen);

                TextView closeBtn = ((TextView)findViewById(R.id.close_btn));
                closeBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mainAnimator.setDisplayedChildBack(getNextScreen());
                    }

                });

                TextView textHeader = (TextView)findViewById(R.id.header);
                textHeader.setText(ctx.getResources().getString(R.string.sort_options_sorting_order));

                radioGroup = (ViewGroup)findViewById(R.id.radio_group);

                filterOptions = ctx.getResources().getTextArray(R.array.sort_options);
                filterOptionsShort = ctx.getResources().getTextArray(R.array.sort_options_short);
                String format = ctx.getResources().getString(R.string.sort_options_format);
                filterOptionsFormat = new String(format);

                radioBtns = new RadioButton[filterOptions.length];
                radioItems = new View[filterOptions.length];

                final ScreenParams scrParams = (ScreenParams) getParams();
                // Preselection is taken from comparatorNum at creation time only, since the rows
                // are not rebuilt on later visits.
                radioSelected = scrParams.comparatorNum;

                LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                int count = 0;
                for (final CharSequence name_ : filterOptions) {

                    final String name = (String)name_;

                    View row = inflater.inflate(R.layout.complist_filter_row, null);

                    TextView textView = (TextView) row.findViewById(R.id.text);
                    textView.setText(name);
                    RadioButton radioBtn = (RadioButton) row.findViewById(R.id.radio_btn);
                    radioBtn.setClickable(false);

                    final int fcount = count;
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ScreenParams scrParams = (ScreenParams) getParams();

                            // A tap on the already selected row changes nothing but still returns
                            // to the list; a different row moves the check and stores both the
                            // label and comparatorNum.
                            if (radioItems[radioSelected] != v) {
                                radioBtns[radioSelected].setChecked(false);
                                radioSelected = fcount;
                                radioBtns[radioSelected].setChecked(true);

                                scrParams.sortBtnText = String.format(filterOptionsFormat, filterOptionsShort[fcount]);
                                scrParams.comparatorNum = fcount;
                            }

                            mainAnimator.setDisplayedChild(computerListScreen);
                        }
                    });

                    radioBtns[count] = radioBtn;
                    radioItems[count] = row;

                    radioGroup.addView(row);

                    count++;
                }
                radioBtns[radioSelected].setChecked(true);

                final View content = getView();
                content.setFocusable(true);
                content.setFocusableInTouchMode(true);
                setBackListener(content);
                content.requestFocus();

            }

            // Back returns to the recorded screen without changing the sort order.
            @Override
            protected boolean onBackKey() {
                mainAnimator.setDisplayedChildBack(getNextScreen());
                return true;
            }
        };

    }

}
