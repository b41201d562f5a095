/*
 * Paints the login-screen background on tablets and hosts the proxy check with its sign-in dialog.
 * On tablets the constructor decodes the bitmaps and registers an inner layout listener on
 * mainAnimator. The listener records the visible window size, which draw uses to place the
 * bitmaps, and then invalidates the background. The same listener object carries the proxy logic.
 * resolveProxyDialog asks the default ProxySelector which proxy to use. For an HTTP proxy it
 * exports the host and port as system properties, saves them to shared preferences and shows a
 * credentials dialog. Otherwise cleanProxyPrefs wipes the saved data. Static UIScreens flags keep
 * the dialog from being shown twice.
 */
package com.dorlatec.iitgo.rdesktop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;

import com.dorlatec.iitgo.R;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;

class ScreenBackgroundDrawable extends Drawable {

    /**
     * Created on every device but only registered with a view tree on tablets; getLayoutListener
     * hands it out so other code can reach the proxy methods.
     */
    private OnGlobalLayoutListenerCustom layoutListener;

    /**
     * Floor for the recorded visible height, so a tall soft keyboard can't push the bottom image
     * far upward; a measured 400 becomes 600.
     */
    private final static int MIN_HEIGHT = 600;

    // set bounds of screen
    Rect bounds = new Rect();

    /**
     * Stays 0 until the first onGlobalLayout, so an earlier draw places the bottom bitmap at y =
     * -bottomImageHeight.
     */
    private int screenHeight = 0;

    private int screenWidth = 0;

    /**
     * Set to 1 for an HTTP proxy and -1 for none, direct or SOCKS; it starts at 0 and keeps its
     * value between calls.
     */
    private int PROXY_PRESENSE_STATUS;

    // images for background

    Bitmap logo_01;

    Bitmap mainBackground;

    Bitmap iitgo_background_text;

    Bitmap iitgo_background_text_portrait;

    Screen loginScreen;

    /**
     * Height of mainBackground, subtracted from screenHeight so that image sits against the bottom
     * edge.
     */
    int bottomImageHeight;

    UIScreens ctx;

    /**
     * On phones every bitmap and loginScreen stay null; draw tests the same tablet flags, so it
     * never touches them there.
     */
    public ScreenBackgroundDrawable(UIScreens ctx) {

        layoutListener = new OnGlobalLayoutListenerCustom();

        this.ctx = ctx;

        if (UIScreens.isTablet || UIScreens.isSmallTablet) {
            // setup main background images
            loginScreen = Screen.findById(ctx, R.id.loginScreen);

            MainAnimator mainAnimator = ctx.mainAnimator;

            DisplayMetrics dMetrics = ctx.getResources().getDisplayMetrics();

            // One default Options object is shared by all four decodes.
            BitmapFactory.Options bmOpt = new BitmapFactory.Options();

            logo_01 = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.logo_01, bmOpt);

            mainBackground = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.android_tablet_background, bmOpt);

            iitgo_background_text = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.iitgo_ipad_background_text, bmOpt);

            iitgo_background_text_portrait = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.iitgo_ipad_background_text_portrait, bmOpt);

            bottomImageHeight = mainBackground.getHeight();

            // Registration happens here, so screenHeight and screenWidth only update after
            // mainAnimator has been laid out.
            ViewTreeObserver vtoMain = mainAnimator.getViewTreeObserver();
            vtoMain.addOnGlobalLayoutListener(layoutListener);
        }
    }

    @Override
    public void draw(Canvas canvas) {

        if (UIScreens.isTablet || UIScreens.isSmallTablet) {

            // main background for main animator
            if (!UIScreens.hide_background) {
                // getClipBounds returns false for an empty clip, and then nothing at all is
                // painted.
                if (canvas.getClipBounds(bounds)) {
                    canvas.drawColor(Color.rgb(3, 3, 3));

                    // Reference comparison: the images appear only while the login screen is the
                    // animator's current child; other screens get just the dark fill.
                    if (ctx.mainAnimator.getDisplayedChild() == loginScreen) {
                        // draw background images
                        canvas.drawBitmap(mainBackground, 0, screenHeight - bottomImageHeight, null);

                        // With Config.domobile set, only the bottom image is drawn, with no logo
                        // or text.
                        if (!Config.domobile) {
                            if (!UIScreens.isPortrait) {
                                // The logo is offset by an eighth of its width and a quarter of
                                // its height; a 400x200 logo lands at (50, 50).
                                canvas.drawBitmap(logo_01, logo_01.getWidth() / 8, logo_01.getHeight() / 4, null);
                                // The text's right edge ends a quarter of its width from the
                                // right, and its bottom half its height above the bottom. On
                                // 1280x800 with 400x100 text it lands at (780, 650).
                                if (!UIScreens.isSmallTablet)
                                    canvas.drawBitmap(iitgo_background_text, screenWidth - (int) (iitgo_background_text.getWidth() * 1.25),
                                                      screenHeight - (int) (iitgo_background_text.getHeight() * 1.5), null);
                            } else {
                                // In portrait, small tablets skip the logo but still get the
                                // portrait text, centred horizontally with its top at mid-height.
                                // At 800x1280 with 300-wide text it lands at (250, 640).
                                if (!UIScreens.isSmallTablet)
                                    canvas.drawBitmap(logo_01, logo_01.getWidth() / 8, logo_01.getHeight() / 4, null);
                                canvas.drawBitmap(iitgo_background_text_portrait,
                                                  screenWidth / 2 - iitgo_background_text_portrait.getWidth() / 2,
                                                  screenHeight / 2, null);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Alpha and color filter are ignored; the bitmaps are drawn with a null Paint.
     */
    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        // Reports UNKNOWN under Config.domobile and OPAQUE otherwise.
        if (Config.domobile)
            return PixelFormat.UNKNOWN;
        else
            return PixelFormat.OPAQUE;
    }

    public OnGlobalLayoutListenerCustom getLayoutListener() {
        return this.layoutListener;
    }


    /**
     * Non-static, so it writes the outer screenHeight, screenWidth and PROXY_PRESENSE_STATUS
     * fields directly.
     */
    class OnGlobalLayoutListenerCustom implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            // Measured from the decor view, so a soft keyboard or system bars shrink the frame and
            // change the recorded size on the next layout pass.
            ctx.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
            // r will be populated with the coordinates of the area that is still visible.
            screenHeight = r.height();
            screenWidth = r.width();

            if (screenHeight < MIN_HEIGHT)
                screenHeight = MIN_HEIGHT;

            // Asks the drawable currently set as mainAnimator's background to redraw, so draw sees
            // the new size.
            ctx.mainAnimator.getBackground().invalidateSelf();
        }

        /**
         * The editor and view are final because the OK handler captures them and writes the typed
         * credentials to the same preferences file later.
         */
        public void resolveProxyDialog() {
            final View view;
            final SharedPreferences.Editor editor;

            Log.v("proxy", "checking for proxy...");

            try {
                // Select the proxy that shall be used for the URL.
                Proxy p = ProxySelector.getDefault().select(new URI("http://google.com")).get(0);

                // Proxy.NO_PROXY has type DIRECT, so the next check matches it too; both set -1.
                if (p == Proxy.NO_PROXY) {
                    Log.v("proxy", "no proxy used");
                    PROXY_PRESENSE_STATUS = -1;
                }
                if (p.type() == Proxy.Type.DIRECT) {
                    Log.v("proxy", "no proxy used");
                    PROXY_PRESENSE_STATUS = -1;
                }
                // Copies the host and port into both the http and https properties, so later URL
                // connections in this process go through the proxy.
                if (p.type() == Proxy.Type.HTTP) {
                    Log.v("proxy", "using HTTP proxy");
                    InetSocketAddress addr = (InetSocketAddress) p.address();
                    System.setProperty("http.proxyHost", addr.getHostName());
                    System.setProperty("http.proxyPort", "" + addr.getPort());
                    System.setProperty("https.proxyHost", addr.getHostName());
                    System.setProperty("https.proxyPort", "" + addr.getPort());
                    PROXY_PRESENSE_STATUS = 1;
                }
                // A SOCKS proxy is treated as no proxy: nothing is exported and no dialog follows.
                if (p.type() == Proxy.Type.SOCKS) {
                    Log.v("proxy", "using SOCKS");
                    PROXY_PRESENSE_STATUS = -1;
                }
            } catch (URISyntaxException e) {
                // A syntax error can only come from the literal URI; the status then keeps
                // whatever value it held before.
                e.printStackTrace();
            }

            if (PROXY_PRESENSE_STATUS == 1) {
                // generate auth dialog
                Screen.findById(ctx, R.id.loginScreen);
                view = ((LayoutInflater) ctx
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.proxy_auth_dialog, null);

                /* +++ proxy credentials preserve mechanism +++++ */
                editor = ctx.getSharedPreferences("proxy_credentials_file", Context.MODE_PRIVATE).edit();

                // The status is saved with the host and port, so the saved file marks an HTTP
                // proxy as present.
                editor.putInt("proxy_status", PROXY_PRESENSE_STATUS);


                // Falls back to the SOCKS host only when no HTTP host property is set.
                String phost = System.getProperty("http.proxyHost");
                if (phost == null) {
                    phost = System.getProperty("socksProxyHost");
                }
                editor.putString("phost", phost);

                // A port that parses to 0 falls back to the SOCKS port property.
                int pport = Integer.parseInt(System.getProperty("http.proxyPort"));
                if (pport == 0) {
                    pport = Integer.parseInt(System.getProperty("socksProxyPort"));
                }
                editor.putInt("pport", pport);

                // commit writes synchronously, so the host and port are on disk before the dialog
                // exists.
                editor.commit();
                /*--- proxy credentials preserve mechanism -----*/

                UIScreens.proxyDialog = makeProxyAuthenticationDialog("proxy_dialog", view,
                        new Runnable() {
                            // Runs after OK. It stores the typed credentials, installs a
                            // process-wide Authenticator and sets a flag that decides whether the
                            // dialog comes back.
                            public void run() {
                                EditText username = (EditText) view.findViewById(R.id.proxy_username);
                                EditText password = (EditText) view.findViewById(R.id.proxy_password);

                                Log.v("proxy", "proxy username entered: " + username.getText());
                                Log.v("proxy", "proxy password entered");

                                /* +++ proxy credentials preserve mechanism +++++ */
                                editor.putString("pusername", username.getText().toString());
                                editor.putString("ppassword", password.getText().toString());
                                editor.commit();
                                /*--- proxy credentials preserve mechanism -----*/


                                SessionManager.WebLogin.ctx = ctx;
                                // The authenticator reads the EditText fields at each request
                                // rather than copying them, so it supplies whatever the fields
                                // hold at that moment.
                                Authenticator.setDefault(
                                        new Authenticator() {
                                            public PasswordAuthentication getPasswordAuthentication() {
                                                String user = username.getText().toString();
                                                String pass = password.getText().toString();

                                                return new PasswordAuthentication(user, pass.toCharArray());
                                            }
                                        });

                                // An empty username sets PROXY_OKPRESS_NOINPUT, which the dismiss
                                // listener uses to show the dialog again. A non-empty one sets
                                // PROXY_SAVED, which stops later calls from showing it.
                                if (username.getText().toString().isEmpty() == true) {
                                    UIScreens.PROXY_OKPRESS_NOINPUT = true;
                                } else {
                                    UIScreens.PROXY_SAVED = true;
                                }
                            }
                        }, new Runnable() {
                            public void run() {
                                Log.v("proxy", "cancel clicked");
                            }
                        }
                );

                // A fresh dialog is built on every call but shown only if none is up and no
                // credentials are saved; PROXY_SAVED stays set until cleanProxyPrefs clears it.
                if (!(UIScreens.PROXY_DIALOG_SHOWING) && !(UIScreens.PROXY_SAVED)) {

                    UIScreens.PROXY_DIALOG_SHOWING = true;

                    UIScreens.proxyDialog.show();

                    Log.v("proxy", "proxy dialog shown");
                }

            } else
                cleanProxyPrefs();
        }

        /**
         * Called when no HTTP proxy is found. It empties the saved proxy file and resets
         * PROXY_SAVED, so the next HTTP proxy detection shows the dialog again.
         */
        public void cleanProxyPrefs() {
            /* +++ proxy credentials preserve mechanism +++++ */
            SharedPreferences prefs = ctx.getSharedPreferences("proxy_credentials_file", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            editor.remove("proxy_status");
            editor.remove("ppassword");
            editor.remove("phost");
            editor.remove("pport");
            // clear() wipes every key in the file, including pusername, which is not removed by
            // name above.
            editor.clear();
            editor.commit();
            /*--- proxy credentials preserve mechanism -----*/
            UIScreens.PROXY_SAVED = false;
            Log.v("proxy", "deleted proxy file");

            // Dismissing triggers the dismiss listener, which resets PROXY_DIALOG_SHOWING.
            if (UIScreens.PROXY_DIALOG_SHOWING) {
                UIScreens.proxyDialog.dismiss();
            }
        }

        /**
         * The title shows the exported HTTP proxy as host:port. OK and Cancel each dismiss the
         * dialog before running their handler.
         */
        protected final Dialog makeProxyAuthenticationDialog(String tag, View view, final Runnable okHandler,
                                                             final Runnable cancelHandler) {
            // Uses the inflated view's context, which shadows the outer ctx field inside this
            // method.
            Context ctx = view.getContext();

            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setView(view);

            String okText = ctx.getResources().getString(R.string.dlg_ok);
            String cancelText = ctx.getResources().getString(R.string.dlg_cancel);

            builder.setTitle(System.getProperty("http.proxyHost") + ":" + Integer.parseInt(System.getProperty("http.proxyPort")))
                    .setMessage(R.string.proxy_authentication)
                    .setCancelable(true)
                    .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                        // Dialog delivers onDismiss through a posted message, so the dismiss
                        // listener sees the flags that okHandler sets here.
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            okHandler.run();
                        }
                    })
                    .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            cancelHandler.run();
                        }
                    });

            AlertDialog alert = builder.create();

            // Resets the showing flag on every dismissal. After an OK with an empty username it
            // clears the flag and reopens UIScreens.proxyDialog.
            alert.setOnDismissListener(
                    new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {

                            dialog.dismiss();
                            UIScreens.PROXY_DIALOG_SHOWING = false;

                            if (UIScreens.PROXY_OKPRESS_NOINPUT == true) {
                                UIScreens.PROXY_OKPRESS_NOINPUT = false;
                                UIScreens.proxyDialog.show();
                            }
                        }
                    }
            );

            return alert;
        }
    }


}
