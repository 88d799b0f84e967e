/*
 * Wraps an AlertDialog built once in the constructor, with OK and Cancel buttons and an optional
 * Help button, custom layout and message. OK and Cancel go through an OkCancelClickListener whose
 * return value decides whether the dialog closes, so a listener can keep it open. Any other
 * dismissal, such as a back press or a touch outside, is reported through onDismiss. Two click
 * flags tell these cases apart, and each dismissal clears them.
 */
package com.selrato.common.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.selrato.common.R;

/**
 * OK/Cancel ボタン付きのダイアログ
 */
public class OkCancelDialog {
	private final Context contct;
	/**
	 * Zero means no custom layout is added.
	 */
	private int layoutResId;
	private OkCancelClickListener clickListener;
	protected Dialog mDialog;

	private boolean okClicked = false;
	private boolean cancelClicked = false;

	public OkCancelDialog(Context ctx) {
		this.contct = ctx;
		this.layoutResId = 0;
		buildDialog(0, null);
	}
	
	public OkCancelDialog(Context ctx, int layoutResId) {
		this.contct = ctx;
		this.layoutResId = layoutResId;
		buildDialog(0, null);
	}

	public OkCancelDialog(Context ctx, int layoutResId, int messageResId) {
		this.contct = ctx;
		this.layoutResId = layoutResId;
		buildDialog(messageResId, null);
	}

	public OkCancelDialog(Context ctx, int layoutResId, DialogInterface.OnClickListener helpListener) {
		this.contct = ctx;
		this.layoutResId = layoutResId;
		buildDialog(0, helpListener);
	}
	
	/**
	 * The listener is read at click time, so it may be set after construction; returns this for
	 * chaining.
	 */
	public OkCancelDialog setOnClickListener(OkCancelClickListener listener) {
		this.clickListener = listener;
		return this;
	}

	public interface OkCancelClickListener {
		/**
		 * OKボタンが押された時の処理
		 * @param dlg ダイアログ
		 * @return true:do dismiss 
		 */
		public boolean onOkClicked(DialogInterface dlg);
		/**
		 * Cancelボタンが押された時の処理
		 * @param dlg ダイアログ
		 * @return true:do dismiss 
		 */
		public boolean onCancelClicked(DialogInterface dlg);
		
		/**
		 * onClickボタンが押された以外でダイアログが消された時の処理
		 * @param dlg ダイアログ
		 */
		public void onDismiss(DialogInterface dlg);
	}
	
	public void show() {
		mDialog.show();
	}

	public void hide() {
		// hide does not dismiss, so neither the dismiss listener nor onDismiss runs.
		mDialog.hide();
	}
	
	private void buildDialog(int messageResId, DialogInterface.OnClickListener helpListener) {
		LinearLayout layout = null;

		if (layoutResId != 0) {
			// The layout's root must be a LinearLayout because of this cast.
			layout = (LinearLayout) LayoutInflater.from(contct).inflate(layoutResId, null, false);
		}
		final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Set before the listener runs so that the dismiss listener can tell this close
				// apart from other ways of closing.
				okClicked = true;
				
				boolean doDismiss = true;
				if (clickListener != null) {
					doDismiss = clickListener.onOkClicked(dialog);
				}
				if (doDismiss) {
					mDialog.dismiss();
				}
			}
		};
		final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancelClicked = true;

				boolean doDismiss = true;
				if (clickListener != null) {
					doDismiss = clickListener.onCancelClicked(dialog);
				}
				if (doDismiss) {
					mDialog.dismiss();
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(contct)
			.setTitle("")
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, cancelListener);

		if (helpListener != null) {
			// The help button keeps the builder's default handling, so it closes the dialog after
			// helpListener, and that close reaches onDismiss because neither flag is set.
			builder.setNeutralButton(R.string.help, helpListener);
		}

		if (layout != null) {
			builder.setView(layout);
		}
		if (messageResId != 0) {
			builder.setMessage(messageResId);
		}
		
		mDialog = builder.create();
		if (mDialog != null) {
			// The builder's buttons always dismiss after their listener, so once shown they call
			// the listeners directly, which dismiss only when asked to.
			mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dlg) {
					((AlertDialog) mDialog).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							okListener.onClick(mDialog, DialogInterface.BUTTON_POSITIVE);
						}
					});
					((AlertDialog) mDialog).getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							cancelListener.onClick(mDialog, DialogInterface.BUTTON_NEGATIVE);
						}
					});
				}
			});
			mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dlg) {
					// OK/Cancelが押された以外でダイアログが消された時
					if (clickListener != null && !okClicked && !cancelClicked) {
						clickListener.onDismiss(dlg);
					}
					// Cleared so that a later show starts with no click recorded.
					okClicked = false;
					cancelClicked = false;
				}
			});
		}
	}

	public OkCancelDialog setTitle(int title) {
		mDialog.setTitle(title);
		return this;
	}
	
	public void setDismissMessage(Message msg) {
		// A Dialog keeps a single dismiss message, and the OnDismissListener set in buildDialog is
		// carried by it, so this replaces that listener; afterwards onDismiss is not called and
		// the flags are not reset.
		mDialog.setDismissMessage(msg);
	}
}
