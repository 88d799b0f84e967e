/*
 * Shows a sequence of Fragment pages inside a dialog, one page per argument Bundle, using a
 * ViewPager with Previous and Next buttons that turn into Cancel and OK at the two ends.
 * newInstance packs the class list and the Bundle list into the fragment arguments. The overridden
 * setArguments copies them into fields, which the inner adapter reads and removeItem edits in
 * place. onCreateView builds the adapter and wires the pager, and updateButtons must run after
 * each page change because it rebinds both buttons for the current position. Button presses report
 * the current page's Bundle to the attaching activity if it implements OkCancelListener.
 */
package com.selrato.common.widget;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.selrato.common.R;
import com.selrato.common.util.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 1. Construct instance
 * instance = SlideFragmentDialog.newInstance(fragmentClasses, args)
 * <dl>
 * <dt>fragmentClasses:ArrayList<Class></dt>
 * <dd>list of Fragment classes for contents</dd>
 * <dt>args:ArrayList<Bundle></dt>
 * <dd>list of arguments</dd>
 * </dl>
 * 2. Implements some methods of <code>SlideFragmentDialog.OkCancelListener</code>.
 */
public class SlideFragmentDialog extends DialogFragment {
    /**
     * MSG_ON_REMOVED is the code the handler from onActivityCreated reacts to; MSG_DELETE_SETTING
     * holds the same value, 1.
     */
    public static final int MSG_ON_REMOVED = 1;
    public static final int MSG_DELETE_SETTING = 1;
    public static final String BUNDLE_ARGUMENTS = "arguments";
    public static final String BUNDLE_FRAGMENT_CLASSES = "fragment_classes";
    Button nextButton, previousButton;
    ViewPager viewPager;
    public static final String TAG = "SelectSettingDialog";
    private Handler handler;
    private ProgressDialog progressDialog;

    MyFragmentAdapter adapter;

    TextView pageCountText;
    OkCancelListener listener;
    /**
     * Parallel lists: page i uses arguments[i] with fragmentClasses[i], or with the last class
     * when the class list is shorter; getCount follows arguments alone.
     */
    ArrayList<Bundle> arguments = new ArrayList<>();
    ArrayList<Class<? extends Fragment>> fragmentClasses = new ArrayList<>();

    public static SlideFragmentDialog newInstance(
            ArrayList<Class<? extends Fragment>> fragmentClasses,
            ArrayList<Bundle> args) {
        SlideFragmentDialog dialog = new SlideFragmentDialog();
        Bundle b = new Bundle();
        b.putSerializable(BUNDLE_FRAGMENT_CLASSES, fragmentClasses);
        b.putSerializable(BUNDLE_ARGUMENTS, args);
        dialog.setArguments(b);
        return dialog;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Runs on every setArguments call, including the one from newInstance, so the fields
        // follow the current Bundle; args must not be null.
        this.arguments = (ArrayList<Bundle>) args.getSerializable(BUNDLE_ARGUMENTS);
        this.fragmentClasses = (ArrayList<Class<? extends Fragment>>) args.getSerializable(BUNDLE_FRAGMENT_CLASSES);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // An activity without the interface leaves listener null, and every callback below is then
        // skipped.
        if (activity instanceof OkCancelListener) {
            listener = (OkCancelListener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        // setStyle has to come before super.onCreateDialog, which builds the Dialog with the style
        // and theme set at that moment.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_AppCompat_Light_DarkActionBar);
        }

        return super.onCreateDialog(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.slide_fragment_dialog, null);


        viewPager = (ViewPager) view.findViewById(R.id.view_pager);

        // Page fragments are added through the child manager, so they belong to this dialog rather
        // than to the activity.
        adapter = new MyFragmentAdapter(getChildFragmentManager(), getActivity());
        viewPager.setAdapter(adapter);


        pageCountText = (TextView) view.findViewById(R.id.bottomText);
        if (arguments != null)
            pageCountText.setText((1) + "/" + arguments.size());
        previousButton = (Button) view.findViewById(R.id.dialog_button_prev);
        nextButton = (Button) view.findViewById(R.id.dialog_button_next);
        updateButtons();

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Positions are 0-based, hence the +1; during a drag position is the page at the
                // left edge, so swiping from page 2 toward 3 keeps showing 2/N until the scroll
                // passes.
                pageCountText.setText(((position + 1) + "/" + arguments.size()));
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // When settling starts getCurrentItem already returns the target page, so OK or
                // Cancel appear as the last or first page is reached.
                if (state == ViewPager.SCROLL_STATE_SETTLING)
                    updateButtons();
            }
        });


        return view;
    }


    /**
     * Rebinds both buttons for the current position. With 3 pages at position 2, getCount() is 3,
     * which equals 2+1, so Next becomes OK (positive callback, then dismiss); a single page shows
     * OK and Cancel together.
     */
    final void updateButtons() {
        int position = viewPager.getCurrentItem();
        if (viewPager.getAdapter().getCount() == position + 1) {
            nextButton.setText(android.R.string.ok);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (listener != null) {
                        listener.onDialogPositiveClick(adapter.getArgument(viewPager.getCurrentItem()));
                    }
                    dismiss();
                }
            });
        } else {
            nextButton.setText(R.string.next);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The Next callback receives the Bundle of the page moved to, because
                    // getCurrentItem is read after setCurrentItem; Previous below works the same
                    // way.
                    int position = viewPager.getCurrentItem() + 1;
                    viewPager.setCurrentItem(position, true);
                    if (listener != null)
                        listener.onDialogNextClick(adapter.getArgument(viewPager.getCurrentItem()));
                }
            });
        }
        if (position == 0) {
            previousButton.setText(android.R.string.cancel);
            previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onDialogNegativeClick(adapter.getArgument(viewPager.getCurrentItem()));
                    }
                    dismiss();
                }
            });
        } else {
            previousButton.setText(R.string.previous);
            previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = viewPager.getCurrentItem() - 1;
                    viewPager.setCurrentItem(position, true);
                    if (listener != null) {
                        listener.onDialogPreviousClick(adapter.getArgument(viewPager.getCurrentItem()));
                    }
                }
            });
        }
    }


    /**
     * Keeps the current index valid: with 3 pages and current 2, removing any page leaves count 2,
     * so current equals the count and drops to 1. Removing the only remaining page dismisses the
     * dialog instead. updateButtons is called directly because a jump without smooth scrolling
     * need not pass through SETTLING.
     */
    public void removeView(int position) {
        int current = viewPager.getCurrentItem();
        adapter.removeItem(position);
        if (adapter.getCount() == 0) {
            dismiss();
        } else {
            if (current == adapter.getCount()) {
                // last page is removed
                current--;
            }
            viewPager.setCurrentItem(current);
            updateButtons();

            viewPager.invalidate();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here on the main thread. On MSG_ON_REMOVED it closes any progress dialog and
        // shows removed_confirm formatted with message.obj, so obj has to match what that format
        // string expects.
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                if (message.what == MSG_ON_REMOVED) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    Toast.makeText(getActivity(),
                            String.format(getActivity().getString(R.string.removed_confirm), message.obj),
                            Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * Builds klass through its no-argument constructor and attaches args. Any failure, such as an
     * abstract class, no accessible constructor or a null klass, is logged and yields null, which
     * callers must handle.
     */
    static public Fragment getNewContentFragment(Class<? extends Fragment> klass, Bundle args) {
        Fragment content = null;
        try {
            content = klass.newInstance();
            content.setArguments(args);
        } catch (Exception e) {
            LogUtil.e(TAG, "getNewContentFragment:", e);
            content = null;
        }
        return content;
    }

    /**
     * Pages come from a SparseArray cache keyed by position and filled in the constructor.
     * getItemPosition always returns POSITION_NONE, so each notifyDataSetChanged recreates every
     * page; removeItem depends on this after positions shift.
     */
    public class MyFragmentAdapter extends FragmentStatePagerAdapter {
        SparseArray<Fragment> fragments = new SparseArray<>();

        public MyFragmentAdapter(FragmentManager manager, Context context) {
            super(manager);
            // fragmentClasses needs at least one class, since next() runs before the loop. The
            // iterator stops at the last class, so classes [A, B] with four Bundles give pages A,
            // B, B, B, matching getFragmentClass's fallback.
            Iterator<Class<? extends Fragment>> classIterator = fragmentClasses.iterator();
            Class<? extends Fragment> klass = classIterator.next();
            int i = 0;
            for (Bundle bundle : arguments) {
                Fragment frag = getNewContentFragment(klass, bundle);
                // A page whose fragment cannot be built is left out of the cache and built again
                // in getItem.
                if (frag != null)
                    fragments.put(i, frag);
                i++;
                if (classIterator.hasNext())
                    klass = classIterator.next();
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return ((Fragment) o).getView() == view;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return arguments.size();
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            try {
                fragment = fragments.get(position);
                // A detached cached fragment is replaced by a new one from the same class and
                // Bundle; any exception hands null to the pager.
                if ((fragment == null) || fragment.isDetached()) {
                    fragment = getNewContentFragment(getFragmentClass(position), arguments.get(position));
                    fragments.put(position, fragment);
                }
            } catch (Exception e) {
                LogUtil.e("MyFragmentAdapter", "ERROR in getItem:", e);
                fragment = null;
            }
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Fragment item = (Fragment) object;
            // The page view is taken out of the container before the state adapter saves and
            // removes the fragment; a fragment with no view is only logged.
            View itemView = item.getView();
            if (itemView != null)
                container.removeView(itemView);
            else
                LogUtil.w("MyFragmentAdapter", "fragment view is null");
            super.destroyItem(container, position, object);

        }

        public int removeItem(int position) {

            Fragment fragment = fragments.get(position);
            if (fragment == null) {
                fragment = getNewContentFragment(getFragmentClass(position), arguments.get(position));
            }
            // A page that was never shown has no manager and no view to remove.
            if (fragment.getFragmentManager() != null)
                fragment.getFragmentManager().beginTransaction().remove(fragment).commit();
            viewPager.removeView(fragment.getView());
            // The pages after it move down one position, so the cache is rebuilt from the lists.
            fragments.clear();
            // A page's class is removed with it unless the page reuses the last class; the pages
            // after it then keep theirs, because getFragmentClass falls back to its last entry.
            if (position < fragmentClasses.size() - 1)
                fragmentClasses.remove(position);
            arguments.remove(position);

            notifyDataSetChanged();
            return position;
        }

        public Bundle getArgument(int position) {
            Bundle arg = null;
            // Positions out of range, such as -1 or the page count, give null instead of throwing.
            if ((position >=0) && (arguments.size() > position))
                arg = arguments.get(position);
            return arg;
        }

        private Class<? extends Fragment> getFragmentClass(int position) {
            Class<? extends Fragment> klass = null;
            if ((position >= 0) && (position < fragmentClasses.size())) {
                klass = fragmentClasses.get(position);
            }
            // An index that is negative, past the end or holding null falls back to the last
            // class; an empty class list throws.
            if (klass == null)
                klass = fragmentClasses.get(fragmentClasses.size() - 1);
            return klass;
        }
    }

    public interface OkCancelListener {
        abstract public void onDialogPositiveClick(Bundle arguments);

        abstract public void onDialogNegativeClick(Bundle arguments);

        abstract public void onDialogNextClick(Bundle arguments);

        abstract public void onDialogPreviousClick(Bundle arguments);
    }
}
