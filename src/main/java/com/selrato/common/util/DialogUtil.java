/*
 * Builds AlertDialogs for messages, confirmations, item lists, custom views and HTML pages, and
 * shows each one through a new DialogHostFragment added to the activity's support fragment
 * manager. The public methods only assemble a Builder and then pass the dialog to
 * showCancelableDialog or a showDialogFragment overload. There, the presence of a cancel listener
 * is the one switch for whether back may cancel. Ad ids set through setImobileAdsInfo or
 * setImobileAdsInfoV2 are static, so they apply to every dialog shown afterwards, which adds a row
 * of icon ads when it first starts. The fragment work always goes through runOnUiThread, so the
 * methods can be called off the UI thread.
 */
package com.selrato.common.util;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.selrato.common.ApiHelper;
import com.selrato.common.R;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import jp.co.imobile.android.AdIconView;
import jp.co.imobile.android.AdIconViewParams;
import jp.co.imobile.sdkads.android.ImobileIconParams;
import jp.co.imobile.sdkads.android.ImobileSdkAd;

public class DialogUtil {
    /**
     * Static ad settings read by every dialog's onStart: the ImobileSdkAd path needs all three
     * set, the AdIconView path needs only mediaId and spotId, and while any needed id is null no
     * ad is added.
     */
    private static String publisherId = null;
    private static Integer mediaId = null;
    private static Integer spotId = null;
    private static boolean adsReady = false;

    /**
     * Leaves publisherId as it was, so later dialogs take the AdIconView path unless
     * setImobileAdsInfoV2 has already set one.
     */
    public static void setImobileAdsInfo(int mediaId,int spotId) {
        DialogUtil.mediaId = mediaId;
        DialogUtil.spotId = spotId;
    }

    /**
     * Setting all three sends later dialogs down the ImobileSdkAd path; the publisher id is kept
     * as its decimal string, so 123 becomes "123".
     */
    public static void setImobileAdsInfoV2(int publisherId,int mediaId,int spotId) {
        DialogUtil.publisherId = String.valueOf(publisherId);
        DialogUtil.mediaId = mediaId;
        DialogUtil.spotId = spotId;
    }
    /**
     * Shows the message with a neutral button, labelled from the given string resource and calling
     * listener, plus an OK that only closes; back cannot cancel it.
     */
    public static void showDialogWithButton(final FragmentActivity activity, final String title, final String message, final int button, final DialogInterface.OnClickListener listener) {
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setTitle(title);
        b.setMessage(message);
        b.setNeutralButton(button, listener);
        b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // do nothing.
            }
        });
        showCancelableDialog(activity, b.create(), false);
    }

    public static void showDialog(final FragmentActivity activity, final String title, final String message) {
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setTitle(title);
        b.setMessage(message);
        b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // do nothing.
            }
        });
        showCancelableDialog(activity, b.create(), false);
    }

    public static Dialog showListDialog(final FragmentActivity activity, final String title, final String[] items, final DialogInterface.OnClickListener listener) {
        // buttonId 0 and null listeners give a list with no button that back cannot close; picking
        // an item calls listener with its index.
        return showListDialog(activity, title, items, listener, 0, null, false);
    }

    public static Dialog showListDialog(final FragmentActivity activity, final String title, final String[] items, final DialogInterface.OnClickListener listener, final boolean cancelable) {
        return showListDialog(activity, title, items, listener, 0, null, cancelable);
    }

    public static Dialog showListDialog(final FragmentActivity activity, final String title, final String[] items, final DialogInterface.OnClickListener listener, final int buttonId, final DialogInterface.OnClickListener buttonListener, final boolean cancelable) {
        // The empty listener turns cancelable into a non-null cancel listener, which is all the
        // next overload checks.
        return showListDialog(activity, title, items, listener, buttonId, buttonListener, cancelable ? new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                // do nothing.
            }
        } : null);
    }

    public static Dialog showListDialog(final FragmentActivity activity, final String title, final String[] items, final DialogInterface.OnClickListener listener, final int buttonId, final DialogInterface.OnClickListener buttonListener, @Nullable final DialogInterface.OnCancelListener cancelListener) {
        return showListDialog(activity, title, items, listener, buttonId, buttonListener, cancelListener, null);
    }

    /**
     * Builds the list dialog, adds the optional positive button, cancel handling and dismiss
     * listener, and returns the dialog at once while the fragment that shows it is posted to the
     * UI thread.
     */
    public static Dialog showListDialog(final FragmentActivity activity, final String title, final String[] items, final DialogInterface.OnClickListener listener, final int buttonId, final DialogInterface.OnClickListener buttonListener, @Nullable final DialogInterface.OnCancelListener cancelListener, @Nullable final DialogInterface.OnDismissListener dismissListener) {
        Builder builder = new Builder(activity).setTitle(title).setItems(items, listener);
        // Both a non-zero resource id and a listener are needed; if either is missing there is no
        // positive button.
        if (buttonId != 0 && buttonListener != null) {
            builder.setPositiveButton(buttonId, buttonListener);
        }
        if (ApiHelper.hasEqualOrOverAPILevel(Build.VERSION_CODES.JELLY_BEAN_MR1) && dismissListener != null) {
            builder.setOnDismissListener(dismissListener);
        }
        // キャンセルリスナーがあるときだけキャンセル可にする
        if (cancelListener != null) {
            // The Cancel button calls the same cancelListener as a back-key cancel, so one
            // callback covers both ways out.
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancelListener.onCancel(dialog);
                }
            });
            builder.setCancelable(true).setOnCancelListener(cancelListener);
        } else {
            builder.setCancelable(false);
        }
        // The caller gets this same instance, which the fragment later returns from
        // onCreateDialog, so the caller can dismiss or inspect it directly.
        final Dialog dialog = builder.create();
        if (dismissListener != null) {
            dialog.setOnDismissListener(dismissListener);
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialogFragment(activity, dialog, 0, R.style.Theme_AppCompat_Dialog, cancelListener, dismissListener);
            }
        });
        return dialog;
    }

    /**
     * 正しく終了すると、onDismissが呼び出されるので、onDismissで終了処理を実装してください.
     * 非同期実行です.
     *
     * @param activity       FragmentActivity
     * @param title          String
     * @param adapter        ListAdapter
     * @param listener       OnItemClickListener 選択アイテムを処理するリスナー
     * @param dismissListener DialogInterface.OnDismissListener onDismiss時の処理
     */
    public static void showListDialog(final FragmentActivity activity, final String title, final ListAdapter adapter, final AdapterView.OnItemClickListener listener, final DialogInterface.OnDismissListener dismissListener) {
        // Items are shown in a plain ListView so clicks reach an AdapterView listener with
        // position and id; an item click does not close the dialog by itself.
        final ListView listView = new ListView(activity);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(listener);
        final Builder b = new Builder(activity);
        b.setTitle(title);
        b.setView(listView);
        if (ApiHelper.hasEqualOrOverAPILevel(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
            b.setOnDismissListener(dismissListener);
        }
        // Returning false lets the key go on to the dialog's normal handling after the listener
        // has been told.
        b.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                // キーが離されたらdismissを明示的に呼び出す
                if (event.getAction() == KeyEvent.ACTION_UP && dismissListener != null) {
                    dismissListener.onDismiss(dialog);
                }
                return false;
            }
        });
        // OK reports through dismissListener as well, so the caller's finishing code runs
        // whichever way the dialog is left.
        b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                if (dismissListener != null) {
                    dismissListener.onDismiss(dialog);
                }
            }
        });
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Dialog dlg = b.create();
                if (dismissListener != null) {
                    dlg.setOnDismissListener(dismissListener);
                }
                // Back may cancel only from API 17, the same level that gates the Builder's
                // dismiss listener above.
                showCancelableDialog(activity, dlg, ApiHelper.hasEqualOrOverAPILevel(Build.VERSION_CODES.JELLY_BEAN_MR1));
            }
        });
    }

    public static void showDialog(final FragmentActivity activity, final String title, final String message, final DialogInterface.OnClickListener listener) {
        showDialog(activity, title, message, listener, null);
    }


    /**
     * cancelListener serves the Cancel button; when it is non-null back may also close the dialog,
     * and that close is not passed to it.
     */
    public static void showSelectOnlyDialog(final FragmentActivity activity, final String title, final List<String> items, final DialogInterface.OnClickListener listener, final DialogInterface.OnClickListener cancelListener) {
        // ダイアログを作成
        Builder b = new AlertDialog.Builder(activity);
        b.setTitle(title);
        // select_dialog_item with text1 shows each string as a simple row; a row click calls
        // listener with its index and closes the dialog.
        b.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.select_dialog_item, android.R.id.text1, items), listener);
        b.setNegativeButton("Cancel", cancelListener);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showCancelableDialog(activity, b.create(), cancelListener != null);
            }
        });

    }

    public static void showSelectDialog(final FragmentActivity activity, final String title, final List<String> items, final DialogInterface.OnClickListener listener) {
        // Passes an empty cancel listener, so this overload always has a Cancel button and a
        // back-cancelable dialog.
        showSelectDialog(activity, title, items, listener, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // do nothing.
            }
        });
    }

    public static void showSelectDialog(final FragmentActivity activity, final String title, final List<String> items, @Nonnull final DialogInterface.OnClickListener listener, @Nullable final DialogInterface.OnClickListener cancelListener) {
        Builder b = new Builder(activity);
        b.setTitle(title);
        b.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.select_dialog_item, android.R.id.text1, items), listener);
        // With a null cancelListener there is no Cancel button and back cannot close the dialog,
        // so the user must pick an item.
        if (cancelListener != null) {
            b.setNegativeButton("Cancel", cancelListener);
            if (ApiHelper.hasEqualOrOverAPILevel(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
                b.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog) {
                        cancelListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                });
            }
            b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    cancelListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
            });
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showCancelableDialog(activity, b.create(), cancelListener != null);
            }
        });
    }

    /**
     * OK always calls listener; the Cancel button and back cancel both exist only when
     * cancelListener is non-null.
     */
    public static void showDialog(final FragmentActivity activity, final String title, final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnClickListener cancelListener) {
        // ダイアログを作成
        Builder b = new Builder(activity);
        b.setTitle(title);
        b.setMessage(message);
        b.setPositiveButton("OK", listener);
        if (cancelListener != null) {
            b.setNegativeButton("Cancel", cancelListener);
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showCancelableDialog(activity, b.create(), cancelListener != null);
            }
        });
    }

    public static Dialog showCustumDialog(final FragmentActivity activity, final String title, final String message, final View view, final DialogInterface.OnClickListener listener) {
        // Without a cancel listener the dialog cannot be cancelled by back or by touching outside.
        return showCustumDialog(activity, title, message, view, listener, null);
    }

    public static Dialog showCustumDialog(final FragmentActivity activity, final String title, final String message, final View view, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        final Builder b = new Builder(activity);
        if (title != null) {
            b.setTitle(title);
        }
        if (message != null) {
            b.setMessage(message);
        }
        b.setView(view);
        // OK and a Cancel that only closes are added together, and only when listener is set; with
        // a null listener the custom view shows with no buttons.
        if (listener != null) {
            b.setPositiveButton(android.R.string.ok, listener);
            b.setNegativeButton(android.R.string.cancel, null);
        }
        if (cancelListener != null) {
            b.setOnCancelListener(cancelListener);
        }
        final Dialog dialog = b.create();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cancelable only with a cancel listener, which back then reaches.
                showDialogFragment(activity, dialog, 0, R.style.Theme_AppCompat_Dialog, cancelListener, null);
            }
        });
        return dialog;
    }


    /**
     * A null title falls back to R.string.confirm. Both buttons call the same listener, which
     * tells them apart by which, BUTTON_POSITIVE or BUTTON_NEGATIVE, and back cannot cancel.
     */
    public static void showConfirmDialog(final FragmentActivity activity, final Integer title, final Integer message, @Nonnull final DialogInterface.OnClickListener listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Builder b = new Builder(activity).setTitle(title == null ? R.string.confirm : title).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.no, listener);
                showCancelableDialog(activity, b.create(), false);
            }
        });
    }

    public static void showHtmlDialog(final FragmentActivity activity, final Integer html, final Widget.OnLinkClickListener linkListener, final Widget.OnClickWithCheckedListener clickListener) {
        // Uses R.string.next for the button; the overload it reaches passes closable as true and
        // showFirstTimeHint as false.
        showHtmlDialog(activity, html, R.string.next, linkListener, clickListener);
    }

    public static void showHtmlDialog(final FragmentActivity activity, final Integer html, final boolean closable, final Widget.OnLinkClickListener linkListener, final Widget.OnClickWithCheckedListener clickListener) {
        // Keeps the given closable and passes showFirstTimeHint as false, with the button again
        // R.string.next.
        showHtmlDialog(activity, html, R.string.next, closable, false, linkListener, clickListener);
    }

    public static void showHtmlDialogForce(final FragmentActivity activity, final Integer html, final Integer button, final Widget.OnLinkClickListener linkListener, final DialogInterface.OnClickListener clickListener) {
        // Adapts a plain click listener by dropping the checkbox flag, and passes closable and
        // showFirstTimeHint as false.
        showHtmlDialog(activity, html, button, false, false, linkListener, new Widget.OnClickWithCheckedListener() {
            @Override
            public void onClick(DialogInterface d, int which, boolean checked) {
                if (clickListener != null) {
                    clickListener.onClick(d, which);
                }
            }
        });
    }

    public static void showHtmlDialog(final FragmentActivity activity, final Integer html, final Integer button, final Widget.OnLinkClickListener linkListener, final Widget.OnClickWithCheckedListener clickListener) {
        showHtmlDialog(activity, html, button, true, false, linkListener, clickListener);
    }

    public static void showHtmlDialog(final FragmentActivity activity, final Integer html, final Integer button, final boolean closable, final boolean showFirstTimeHint, final Widget.OnLinkClickListener linkListener, final Widget.OnClickWithCheckedListener clickListener) {
        // The page layout is built on the calling thread from the application context, before the
        // dialog itself is built on the UI thread.
        final LinearLayout layout = Widget.getHTMLTextViewLayout(activity.getApplicationContext(), html, linkListener, closable, showFirstTimeHint);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Builder b = new Builder(activity)
                        .setView(layout)
                        .setPositiveButton(
                                button,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog,
                                                        final int which) {
                                        // The checkbox is looked up at click time; if the layout
                                        // has none the flag is false, otherwise its checked state
                                        // reaches clickListener.
                                        final CheckBox checkBox = (CheckBox) layout
                                                .findViewById(R.id.showDontShowAgain);
                                        final boolean dontShowAgain = checkBox != null && checkBox.isChecked();
                                        if (clickListener != null) {
                                            clickListener.onClick(dialog, which, dontShowAgain);
                                        }
                                    }
                                });
                // No title area, the full-height style, and back may cancel through an empty
                // cancel listener.
                showDialogFragment(activity, b.create(), DialogFragment.STYLE_NO_TITLE, R.style.FullHeightDialog, true);
            }
        });
    }

    /**
     * Same page, with Skip calling cancelListener and Next reporting the checkbox state as
     * showHtmlDialog does.
     */
    public static void showSkippableHtmlDialog(final FragmentActivity activity, final Integer html, final Widget.OnLinkClickListener linkListener, final Widget.OnClickWithCheckedListener clickListener, final DialogInterface.OnClickListener cancelListener) {
        // Built from the activity itself, not the application context, through Widget's shorter
        // overload.
        final LinearLayout layout = Widget.getHTMLTextViewLayout(activity, html, linkListener);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Builder b = new Builder(activity)
                        .setView(layout)
                        .setNegativeButton(R.string.skip, cancelListener)
                        .setPositiveButton(
                                R.string.next,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog,
                                                        final int which) {
                                        final CheckBox checkBox = (CheckBox) layout
                                                .findViewById(R.id.showDontShowAgain);
                                        final boolean dontShowAgain = checkBox != null && checkBox.isChecked();
                                        if (clickListener != null) {
                                            clickListener.onClick(dialog, which, dontShowAgain);
                                        }
                                    }
                                });
                showDialogFragment(activity, b.create(), DialogFragment.STYLE_NO_TITLE, R.style.FullHeightDialog, true);
            }
        });
    }

    /**
     * Uses no extra style and the AppCompat dialog theme; cancelable is turned into a listener in
     * the next overload.
     */
    private static void showCancelableDialog(final FragmentActivity activity, final Dialog dialog, final boolean cancelable) {
        showDialogFragment(activity, dialog, 0, R.style.Theme_AppCompat_Dialog, cancelable);
    }

    private static void showDialogFragment(final FragmentActivity activity, final Dialog dialog, final int style, final int theme, final boolean cancelable) {
        // An empty listener makes cancelable true reach the main overload as a non-null
        // cancelListener, the only thing it checks.
        showDialogFragment(activity, dialog, style, theme, cancelable ? new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                // do nothing.
            }
        } : null, null);
    }


     /**
      * Every dialog here is shown through this fragment. The caller's own Dialog instance is
      * returned from onCreateDialog, and only the presence of cancelListener decides whether
      * back-key cancel is allowed. The fragment takes the dialog's cancel and dismiss callbacks, so
      * it hands them on to cancelListener and dismissListener.
      */
     private static void showDialogFragment(final FragmentActivity activity, final Dialog dialog, final int style, final int theme, final DialogInterface.OnCancelListener cancelListener, final DialogInterface.OnDismissListener dismissListener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A fresh fragment for each call; the dialog and listeners are held in its fields,
                // not in arguments, so they live only in this instance.
                final DialogHostFragment dlg = new DialogHostFragment();
                dlg.cancelListener = cancelListener;
                dlg.dismissListener = dismissListener;
                // Parts captures this call's dialog and activity and supplies the dialog along
                // with the ad handling tied to it.
                dlg.parts = new DialogHostFragment.Parts() {
                    /** The icon ad row is added once, not again each time the fragment restarts. */
                    private boolean adShown;

                    @Override
                    public Dialog onCreateDialog(Bundle savedInstanceState) {
                        // Touches outside never close the dialog; back closes it only when
                        // cancelListener exists.
                        dialog.setCanceledOnTouchOutside(false);
                        if (cancelListener != null) {
                            dialog.setOnCancelListener(cancelListener);
                        } else {
                            dialog.setCancelable(false);
                        }
                        return dialog;
                    }

                    @Override
                    public void onStart(){
                        if (adShown) {
                            return;
                        }
                        adShown = true;
                        // With a publisher id, the ImobileSdkAd path registers and starts the
                        // spot, then shows the icons inside the last child of the dialog's content
                        // frame.
                        if (publisherId != null && mediaId != null && spotId != null) {
                            String stringSpotId = String.valueOf(spotId);
                            ImobileSdkAd.registerSpotInline(activity, publisherId, String.valueOf(mediaId), stringSpotId);
                            ImobileSdkAd.start(stringSpotId);
                            ImobileIconParams imobileIconParams = new ImobileIconParams();
                            imobileIconParams.setIconViewLayoutWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                            imobileIconParams.setIconTitleEnable(false);
                            imobileIconParams.setIconSize(47);
                            // Five icons at widths of 520 or less and six above, so 480 gives 5
                            // and 720 gives 6.
                            final int iconNum = Widget.getDisplaySize(activity).x <= 520 ? 5 : 6;
                            imobileIconParams.setIconNumber(iconNum);
                            // 70 dp converted to pixels becomes the height of the ad row.
                            final int height = (int) Widget.getPxFromDp(activity, 70);
                            ViewGroup content = (ViewGroup) dialog.findViewById(android.R.id.content);
                            if (content != null && content.getChildCount() > 0) {
                                // The last child of the content frame becomes the ad container,
                                // resized to full width and the 70 dp height; a warning is logged
                                // when there is no such child.
                                ViewGroup vg = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
                                if (vg != null) {
                                    vg.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
                                    ImobileSdkAd.showAd(activity, stringSpotId, vg, imobileIconParams);
                                } else {
                                    LogUtil.w("DialogUtil", "Cannot add icon ad view because of no vg");
                                }
                            } else {
                                LogUtil.w("DialogUtil", "Cannot add icon ad view because of no layout");
                            }
                        } else if (mediaId != null && spotId != null) {
                            final AdIconViewParams adIconViewParams = new AdIconViewParams(activity);
                            adIconViewParams.setIconGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                            adIconViewParams.setAdIconViewLayoutWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                            adIconViewParams.setIconTitleEnable(false);
                            adIconViewParams.setIconSize(48);
                            final int iconNum = Widget.getDisplaySize(activity).x <= 520 ? 5 : 6;

                            final AdIconView adIconView = AdIconView.create(activity, mediaId, spotId, iconNum, adIconViewParams);
                            adIconView.setTest(MyDebugUtils.isDebug(activity));
                            final int height = (int) Widget.getPxFromDp(activity, 70);
                            FrameLayout f = (FrameLayout) dialog.findViewById(android.R.id.content);
                            ViewGroup.LayoutParams vl = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                            // The view goes into the last content child when there is one;
                            // otherwise it goes into the window's container if it has one, or into
                            // the dialog's content.
                            if (f != null && f.getChildCount() > 0) {
                                ViewGroup vg = (ViewGroup) f.getChildAt(f.getChildCount() - 1);
                                if (vg != null) {
                                    vg.addView(adIconView, vl);
                                } else {
                                    dialog.addContentView(adIconView, vl);
                                }
                            } else {
                                if (dialog.getWindow().getContainer() != null) {
                                    dialog.getWindow().getContainer().addContentView(adIconView, vl);
                                } else {
                                    dialog.addContentView(adIconView, vl);
                                }
                            }
                        }
                    }

                    @Override
                    public void onDestroyView() {
                        // Runs at every view teardown of a hosted dialog, whether or not an ad was
                        // shown.
                        ImobileSdkAd.activityDestory();
                    }
                };
                // Style 0 keeps DialogFragment's default style and theme; only a non-zero style
                // applies the given theme.
                if (style != 0) {
                    dlg.setStyle(style, theme);
                }
                // Fragment cancelability follows the same listener, so back cancel is allowed only
                // when cancelListener is non-null.
                dlg.setCancelable(cancelListener != null);
                // commitAllowingStateLoss lets the dialog be added even after the activity has
                // saved its state; no tag is given, so the fragment cannot be looked up by tag.
                activity.getSupportFragmentManager().beginTransaction().add(dlg, null)
                        .commitAllowingStateLoss();

            }
        });
    }

    /**
     * The fragment that shows a dialog of this class. Support library 28 adds no fragment of an
     * anonymous class, so the parts of each dialog come in through an anonymous Parts instead.
     */
    public static class DialogHostFragment extends DialogFragment {
        /**
         * The three fields are set by showDialogFragment right after construction and are not kept
         * in the fragment's saved state.
         */
        Parts parts;
        DialogInterface.OnCancelListener cancelListener;
        DialogInterface.OnDismissListener dismissListener;

        public interface Parts {
            Dialog onCreateDialog(Bundle savedInstanceState);
            void onStart();
            void onDestroyView();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Restored for a recreated activity: the caller's dialog went with the old one, so
            // this fragment shows nothing and removes itself.
            if (parts == null) {
                setShowsDialog(false);
                dismissAllowingStateLoss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Returns the caller's dialog through parts rather than building a new one.
            return parts.onCreateDialog(savedInstanceState);
        }

        @Override
        public void onStart() {
            super.onStart();
            if (parts != null) {
                parts.onStart();
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // DialogFragment's own handling runs first, then the caller's listener hears the
            // cancel.
            super.onCancel(dialog);
            if (cancelListener != null) {
                cancelListener.onCancel(dialog);
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // DialogFragment finishes its dismissal first; then the caller's listener hears every
            // dismissal, whatever closed the dialog.
            super.onDismiss(dialog);
            if (dismissListener != null) {
                dismissListener.onDismiss(dialog);
            }
        }

        @Override
        public void onDestroyView() {
            // The ad teardown in parts runs before DialogFragment's own view teardown.
            if (parts != null) {
                parts.onDestroyView();
            }
            super.onDestroyView();
        }
    }
}
