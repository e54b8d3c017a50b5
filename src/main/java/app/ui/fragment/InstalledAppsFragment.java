/*
 * Lets the user pick up to nine installed apps from an alphabetised list and hands the picks to
 * the next screen. The activity-scoped InstalledAppsViewModel loads the apps. Each emission
 * replaces the contents of appInfos in place and re-sorts it. Because the adapter and the divider
 * decoration hold that same list, a data-set refresh is enough to redraw. Taps toggle selection in
 * the adapter and keep the import button's label and enabled state in step with the count.
 * Pressing import stores the chosen AppInfo objects in the shared view model and asks the
 * activity's Listener to move on through onPrimary.
 */
package app.ui.fragment;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.lansavel.appcloner.R;
import com.lansavel.appcloner.ui.main.InstalledAppsViewModel;
import com.lansavel.appcloner.ui.widget.WaveSideBar;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton;

import model.AppInfo;
import app.ui.adapter.InstalledAppsAdapter;
import app.ui.base.ClickableAdapterBase;
import app.ui.decoration.DividerItemDecoration;
import app.ui.decoration.ListDividerDecoration;

import app.support.text.util.StringUtils;
import common.util.Logger;
import widget.dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class InstalledAppsFragment extends BaseFragment {
    private static final String TAG = Logger.tagOf(InstalledAppsFragment.class);
    private WaveSideBar sideBar;
    private QMUITopBar topBar;
    private QMUIRoundButton importButton;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;

    /**
     * This one list instance is shared with the adapter and ListDividerDecoration. It is only
     * cleared and refilled, never reassigned, so they keep seeing the current contents.
     */
    private ArrayList<AppInfo> appInfos = new ArrayList<>();
    private InstalledAppsAdapter adapter;

    private InstalledAppsViewModel viewModel;
    private LinearLayoutManager layoutManager;
    /**
     * Upper bound on apps selected at once, enforced in the item click handler and shown in the
     * limit tip.
     */
    public static final int MAX_COUNT = 9;

    // "#" sorts first, "@" last, everything else by index letter
    public static class AppInfoComparator implements Comparator<AppInfo> {

        /**
         * Equal letters give 0, so Collections.sort, being stable, keeps the loaded order within
         * one letter. Example: "#" against "B" returns -1 and "@" against "B" returns 1, while two
         * ordinary letters fall back to String.compareTo, so "A" precedes "B".
         */
        @Override
        public int compare(AppInfo o1, AppInfo o2) {
            if (o1.indexLetter.equals(o2.indexLetter)) {
                return 0;
            }
            if (o1.indexLetter.equals("@") || o2.indexLetter.equals("#")) {
                return 1;
            } else if (o1.indexLetter.equals("#") || o2.indexLetter.equals("@")) {
                return -1;
            } else {
                return o1.indexLetter.compareTo(o2.indexLetter);
            }
        }
    }

    public static InstalledAppsFragment newInstance() {
        return new InstalledAppsFragment();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scoped to the activity, so MainFragment gets the same instance and sees what setApps
        // stores. This runs after onViewCreated, so adapter and progressBar already exist when the
        // observer fires.
        viewModel = ViewModelProviders.of(getActivity()).get(InstalledAppsViewModel.class);
        viewModel.loadInstalledApps(getActivity()).observe(this, new Observer<ArrayList<AppInfo>>() {
            @Override
            public void onChanged(@Nullable ArrayList<AppInfo> appInfos) {
                Logger.info(TAG, StringUtils.newBuilder("onChanged, appInfos.count=").append(appInfos.size()).toString());
                progressBar.setVisibility(View.GONE);
                // The parameter shadows the field, hence the qualified name. The field is refilled
                // rather than replaced so the adapter keeps reading it, and it is sorted before
                // the notify so rows appear in index-letter order.
                InstalledAppsFragment.this.appInfos.clear();
                InstalledAppsFragment.this.appInfos.addAll(appInfos);
                Collections.sort(InstalledAppsFragment.this.appInfos, new AppInfoComparator());
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.installed_apps_fragment, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The adapter is only created in onViewCreated, so it is null if no view was ever built.
        if (adapter != null) {
            adapter.release();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        topBar = view.findViewById(R.id.topbar);
        recyclerView = view.findViewById(R.id.rv_content);
        progressBar = view.findViewById(R.id.pb_loading);
        sideBar = view.findViewById(R.id.sideBar);
        importButton = view.findViewById(R.id.tv_begin_import);
        // The views above must be looked up first, because each setup method dereferences them.
        setupRecyclerView();
        setupSideBar();
        setupTopBar();
    }

    private void setupRecyclerView() {
        adapter = new InstalledAppsAdapter(getActivity(), appInfos);
        adapter.setOnItemClickListener(new ClickableAdapterBase.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                // Once the limit is reached, only new selections are blocked; tapping an already
                // selected row always toggles it off. With nine selected, a tap on a tenth row
                // shows the tip and changes nothing, while a tap on a selected row drops the count
                // to eight.
                if (!adapter.isSelected(position) && adapter.getSelectedCount() >= MAX_COUNT) {
                    showTip(InstalledAppsFragment.this.getString(R.string.max_count_at_a_time, MAX_COUNT));
                } else {
                    adapter.toggleSelected(position);
                    int count = adapter.getSelectedCount();
                    // At zero the button is disabled, otherwise enabled; either way its label
                    // shows the current count.
                    if (count <= 0) {
                        importButton.setClickable(false);
                        importButton.setEnabled(false);
                        importButton.setText(getResources().getString(R.string.bt_add_apps, count));
                    } else {
                        importButton.setClickable(true);
                        importButton.setEnabled(true);
                        importButton.setText(getResources().getString(R.string.bt_add_apps, count));
                    }
                }
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new ListDividerDecoration(getActivity(), appInfos));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // The spinner shows until the first list reaches the observer in onActivityCreated, which
        // hides it.
        progressBar.setVisibility(View.VISIBLE);
        importButton.setText(getResources().getString(R.string.bt_add_apps, 0));
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selected positions index into the sorted appInfos, so each maps to the AppInfo
                // shown in that row when the button is pressed.
                if (adapter.getSelectedCount() < 1) {
                    showTip(InstalledAppsFragment.this.getString(R.string.have_not_selected_any_app));
                } else {
                    ArrayList<Integer> selectedList = adapter.getSelectedList();
                    ArrayList<AppInfo> selectedApps = new ArrayList<>(selectedList.size());
                    for (Integer sel : selectedList) {
                        selectedApps.add(appInfos.get(sel));
                    }
                    // Publishes the picks on the activity-scoped view model, where MainFragment's
                    // observer forwards them, then lets the activity's onPrimary callback take
                    // over.
                    viewModel.setApps(selectedApps);
                    getCallbacks().onPrimary();
                }
            }
        });
    }

    private void setupSideBar() {
        sideBar.setOnTouchLetterChangeListener(new WaveSideBar.OnLetterChangeListener() {
            @Override
            public void onLetterChange(String letter) {
                // findPositionByLetter returns -1 when no row has that letter, and then the list
                // stays put. Otherwise the matching row is scrolled to the top with no offset.
                int pos = adapter.findPositionByLetter(letter.charAt(0));
                if (pos != -1) {
                    layoutManager.scrollToPositionWithOffset(pos, 0);
                }
            }
        });
    }

    private void setupTopBar() {
        topBar.C(getString(R.string.select_apps_to_add));
        topBar.a().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls onPrimary like the import button does, but stores no selection first.
                getCallbacks().onPrimary();
            }
        });
    }

    /**
     * Shows an info dialog with the text and dismisses it 1500 ms later through a Handler bound to
     * the calling thread's looper, the main thread here since click handlers run there.
     */
    private void showTip(String text) {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(getContext());
        LoadingDialog dialog = builder.setIconType(LoadingDialog.ICON_TYPE_INFO)
                .setMessage(text)
                .build();
        dialog.show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }, 1500);
    }
}
