/*
 * Shows the plugin apps in a three-column grid and lets the user reorder them by dragging, or
 * delete one by dropping it on a delete area. Apps chosen on the installed-apps screen arrive
 * through the activity-scoped InstalledAppsViewModel and are handed to this fragment's own
 * MainViewModel. Its loadPlugins LiveData refills the plugins list that the adapter reads.
 * DragCallback, attached through an ItemTouchHelper and started by a long press, moves entries
 * within plugins and tracks whether the dragged item's centre is over the delete area. On release
 * it either restores the item or removes it from both the view model and the list. Navigation goes
 * to the activity's Listener: onTertiary for import and onSecondary for the settings icon.
 */
package app.ui.fragment;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;

import android.animation.ObjectAnimator;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Property;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.lansavel.appcloner.R;
import com.lansavel.appcloner.ui.main.InstalledAppsViewModel;
import com.lansavel.appcloner.ui.main.MainViewModel;
import com.qmuiteam.qmui.widget.QMUITopBar;

import model.AppInfo;
import model.PluginAppInfo;
import model.TaskStatus;
import app.ui.adapter.PluginAdapter;
import app.ui.base.ClickableAdapterBase;
import app.ui.decoration.GridSpacingDecoration;

import app.support.text.util.StringUtils;
import common.util.Logger;

import java.util.ArrayList;
import java.util.Collections;

public class MainFragment extends BaseFragment {
    private static final String TAG = Logger.tagOf(MainFragment.class);
    private QMUITopBar topBar;
    private FloatingActionButton importFab;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    /**
     * Shared with PluginAdapter. The observers and DragCallback change it in place and then notify
     * the adapter.
     */
    private ArrayList<PluginAppInfo> plugins = new ArrayList<>();
    private PluginAdapter pluginAdapter;
    private MainViewModel viewModel;
    private InstalledAppsViewModel appsViewModel;
    private RecyclerView.LayoutManager layoutManager;
    private ItemTouchHelper touchHelper;
    private View deleteArea;
    private ImageView deleteIcon;
    public static MainFragment newInstance() {
        return new MainFragment();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This view model is scoped to the fragment. The appsViewModel below is scoped to the
        // activity, so it is the instance InstalledAppsFragment writes its selection into.
        viewModel = ViewModelProviders.of(this).get(MainViewModel.class);
        appsViewModel = ViewModelProviders.of(getActivity()).get(InstalledAppsViewModel.class);
        appsViewModel.getApps().observe(this, new Observer<ArrayList<AppInfo>>() {
            @Override
            public void onChanged(@Nullable ArrayList<AppInfo> apps) {
                // Null or empty emissions are ignored, so an empty selection triggers no work.
                if (apps != null && !apps.isEmpty()) {
                    Logger.info(TAG, StringUtils.newBuilder("to add plugin count=").append(apps.size()).toString());
                    viewModel.selectApps(apps);
                }
            }
        });
        viewModel.loadPlugins(getActivity()).observe(this, new Observer<ArrayList<PluginAppInfo>>() {
            @Override
            public void onChanged(@Nullable ArrayList<PluginAppInfo> pluginAppInfos) {
                Logger.debug(TAG, "plugin changed, %s", pluginAppInfos);
                // The import button stays unclickable from setupImportButton until the first
                // plugin list has loaded.
                importFab.setClickable(true);
                progressBar.setVisibility(View.GONE);
                MainFragment.this.plugins.clear();
                MainFragment.this.plugins.addAll(pluginAppInfos);
                pluginAdapter.notifyDataSetChanged();
            }
        });
        viewModel.observePlugins(this, new Observer<ArrayList<TaskStatus>>() {
            @Override
            public void onChanged(@Nullable ArrayList<TaskStatus> taskStatuses) {

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // viewModel is only set in onActivityCreated, so it can still be null if the fragment is
        // destroyed before reaching it.
        if (viewModel != null) {
            viewModel.clearPlugins();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_fragment, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void setupRecyclerView() {
        pluginAdapter = new PluginAdapter(getActivity(), plugins);
        recyclerView.setAdapter(pluginAdapter);
        // Three columns, spaced using the item_span dimension.
        layoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(
                new GridSpacingDecoration(getActivity(), getResources().getDimensionPixelOffset(R.dimen.item_span))
        );
        pluginAdapter.setOnItemClickListener(new ClickableAdapterBase.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                PluginAppInfo plugin = plugins.get(position);
                // Null entries are skipped rather than launched.
                if (plugin != null)
                    launchPlugin(plugin);
            }
        });
        pluginAdapter.setOnItemLongClickListener(new ClickableAdapterBase.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(RecyclerView.ViewHolder holder, int position) {
                // touchHelper is assigned a few lines below, which is enough because this only
                // runs on a later long press.
                touchHelper.startDrag(holder);
            }
        });
        // The spinner stays until the loadPlugins observer first fires.
        progressBar.setVisibility(View.VISIBLE);
        touchHelper = new ItemTouchHelper(new DragCallback());
        touchHelper.attachToRecyclerView(recyclerView);
    }

    private void setupImportButton() {
        importFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCallbacks().onTertiary();

            }
        });
        importFab.setClickable(false);
    }

    private void setupTopBar() {
        topBar.C(getString(R.string.home_fragment_title));
        topBar.g(R.mipmap.ic_setting, R.id.topbar_right_about_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               getCallbacks().onSecondary();
            }
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.rv_content);
        topBar = view.findViewById(R.id.topbar);
        importFab = view.findViewById(R.id.fab_import_app);
        progressBar = view.findViewById(R.id.pb_loading);
        deleteArea = view.findViewById(R.id.rl_del);
        deleteIcon = view.findViewById(R.id.iv_del_icon);
        // The views must be found before these setup calls, which use them. setupRecyclerView also
        // creates pluginAdapter, which the observers in onActivityCreated notify later.
        setupTopBar();
        setupImportButton();
        setupRecyclerView();
    }


    private void launchPlugin(PluginAppInfo plugin) {
        viewModel.launchPlugin(getActivity(), plugin);
    }

    /**
     * Animates uniform scale. set writes the value to both axes and get reads only scaleX, so an
     * ObjectAnimator drives width and height together.
     */
    public static class ScaleProperty extends Property<View, Float> {
        public ScaleProperty(String name) {
            super(Float.class, name);
        }

        @Override
        public Float get(View object) {
            return object.getScaleX();
        }

        @Override
        public void set(View object, Float value) {
            object.setScaleX(value);
            object.setScaleY(value);
        }
    }


    /**
     * Handles drag and drop for the grid in one cycle. onSelectedChanged with a non-idle state
     * starts a drag, and onMove reorders plugins. onChildDraw checks every frame whether the item
     * centre lies over the delete area and animates on each change. The idle state ends the drag,
     * either removing or restoring the item.
     */
    public class DragCallback extends ItemTouchHelper.Callback {
        /**
         * DRAG_SCALE and DRAG_ALPHA apply while the item hovers over the delete area. RAISED_SCALE
         * is the size while dragged elsewhere, and NORMAL_SCALE is the resting size.
         */
        public static final float DRAG_SCALE = 0.86f;
        public static final float DRAG_ALPHA = 0.3f;
        public static final float RAISED_SCALE = 1.2f;
        public static final float NORMAL_SCALE = 1.0f;
        public static final int ANIMATION_DURATION = 150;
        /**
         * dragItem and dragItemPos are captured at drag start; -1 means no drag is in progress.
         */
        private PluginAppInfo dragItem;
        private int dragItemPos = -1;
        private boolean overDelete;
        private boolean dragging;
        /**
         * Kept because the holder passed with the idle state may be null, so onDragEnd uses the
         * one saved at drag start.
         */
        private RecyclerView.ViewHolder selectedHolder;
        private ScaleProperty scaleProperty = new ScaleProperty("scale");
        /**
         * The scale the dragged item was last animated towards. onChildDraw uses it to estimate
         * the scaled centre, and it is the start value of the next scale animation.
         */
        private float currentScale;
        /**
         * View animations for the delete icon and the delete area. The item itself is scaled with
         * ObjectAnimators kept in its view tag.
         */
        private ScaleAnimation enterAnim, exitAnim;
        private AnimationSet showDeleteAnim, hideDeleteAnim;

        public DragCallback() {
            // enter scale animation
            enterAnim = new ScaleAnimation(NORMAL_SCALE,
                    1.3f,
                    NORMAL_SCALE,
                    1.3f,
                    ScaleAnimation.RELATIVE_TO_SELF,
                    0.5f,
                    ScaleAnimation.RELATIVE_TO_SELF,
                    0.5f);
            // Fill-after keeps the icon at 1.3x after the enter animation until exitAnim scales it
            // back.
            enterAnim.setFillAfter(true);
            enterAnim.setDuration(ANIMATION_DURATION);
            // exit scale animation
            exitAnim = new ScaleAnimation(1.3f,
                    NORMAL_SCALE,
                    1.3f,
                    NORMAL_SCALE,
                    ScaleAnimation.RELATIVE_TO_SELF,
                    0.5f,
                    ScaleAnimation.RELATIVE_TO_SELF,
                    0.5f);
            exitAnim.setDuration(ANIMATION_DURATION);

            ScaleAnimation showScaleAnim = new ScaleAnimation(
                    0.8f, 1f, 0.8f, 1f,
                    ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                    ScaleAnimation.RELATIVE_TO_SELF, 0.5f
            );
            ScaleAnimation hideScaleAnim = new ScaleAnimation(
                    1f, 0.8f, 1f, 0.8f,
                    ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                    ScaleAnimation.RELATIVE_TO_SELF, 0.5f
            );
            AlphaAnimation showAlphaAnim = new AlphaAnimation(0, 1);
            AlphaAnimation hideAlphaAnim = new AlphaAnimation(1, 0);
            // The sets share one interpolator across their children, so the area grows from 80%
            // and fades in together over the same 150 ms.
            showDeleteAnim = new AnimationSet(true);
            showDeleteAnim.addAnimation(showScaleAnim);
            showDeleteAnim.addAnimation(showAlphaAnim);
            hideDeleteAnim = new AnimationSet(true);
            hideDeleteAnim.addAnimation(hideScaleAnim);
            hideDeleteAnim.addAnimation(hideAlphaAnim);
            showDeleteAnim.setDuration(ANIMATION_DURATION);
            hideDeleteAnim.setDuration(ANIMATION_DURATION);
            hideDeleteAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The area becomes GONE only once the fade-out finishes, so the hide animation
                    // is seen before it disappears.
                    deleteArea.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }

        /**
         * Stops and forgets any ObjectAnimator stored in the view's tag; other tag values are left
         * alone.
         */
        private void cancelAnimator(View targetView) {
            Object animObj = targetView.getTag();
            if (animObj instanceof ObjectAnimator) {
                ((ObjectAnimator) animObj).cancel();
                targetView.setTag(null);
            }
        }

        /**
         * Shows the delete area and raises the item from 1.0 to 1.2. currentScale is set first, so
         * onChildDraw uses the raised size while the animation runs.
         */
        private void onDragStart(RecyclerView.ViewHolder viewHolder) {
            showDeleteArea();
            currentScale = RAISED_SCALE;
            cancelAnimator(viewHolder.itemView);
            animateScale(viewHolder, NORMAL_SCALE, currentScale, ANIMATION_DURATION);
        }

        private void onDragEnd(RecyclerView.ViewHolder viewHolder) {
            // Over the delete area, the icon is reset and the item is hidden and removed.
            // Otherwise any running animator is cancelled and the item scales back to 1.0. The
            // delete area fades out in both cases.
            if (isOverDelete()) {
                setDeleteIconState(false);
                animateScale(viewHolder, RAISED_SCALE, NORMAL_SCALE, ANIMATION_DURATION);
                viewHolder.itemView.setVisibility(View.GONE);
                removeDraggedPlugin(viewHolder);
            } else {
                cancelAnimator(viewHolder.itemView);
                animateScale(viewHolder, RAISED_SCALE, NORMAL_SCALE, ANIMATION_DURATION);
            }
            playHideAnimation();
        }

        private void playHideAnimation() {
            deleteArea.clearAnimation();
            deleteArea.startAnimation(hideDeleteAnim);
        }

        private boolean isOverDelete() {
            return overDelete;
        }

        /**
         * True only while the tagged scale animator is still running; onChildDraw skips hit
         * testing then.
         */
        private boolean isAnimating(View view) {
            Object animObj = view.getTag();
            return animObj instanceof ObjectAnimator && ((ObjectAnimator) animObj).isRunning();
        }

        private void removeDraggedPlugin(RecyclerView.ViewHolder viewHolder) {
            if (dragItemPos >= 0) {
                Logger.info(TAG, StringUtils.newBuilder("dragItemPos: ").append(dragItemPos).toString());
                int index = 0;
                // Find the index by package name, ignoring case, because onMove may have moved the
                // item away from dragItemPos. If nothing matches, index ends at plugins.size().
                for (PluginAppInfo plugin: plugins) {
                    if (dragItem.packageName.equalsIgnoreCase(plugin.packageName)) {
                        break;
                    }
                    index++;
                }
                // The view model drops the plugin before the local list does. plugins.remove works
                // on the object, so its position after any reordering does not matter there.
                viewModel.removePlugin(dragItem);
                plugins.remove(dragItem);
                pluginAdapter.notifyItemRemoved(index);
            }
        }

        /**
         * When true, swaps to the highlighted icon and enlarges it. When false, restores the plain
         * icon and its normal size.
         */
        private void setDeleteIconState(boolean isOverDelete) {
            if (isOverDelete) {
                deleteIcon.setImageResource(R.drawable.ic_edit_deleted);
                deleteIcon.startAnimation(enterAnim);
            } else {
                deleteIcon.setImageResource(R.drawable.ic_edit_delete);
                deleteIcon.startAnimation(exitAnim);
            }
        }

        private void animateScale(RecyclerView.ViewHolder viewHolder,
                                 float startValue, float endValue, int duration) {
            // Only one scale animator runs per view. Any previous one is cancelled, and the new
            // one is stored in the tag so later calls can cancel it or check whether it is
            // running.
            View targetView = viewHolder.itemView;
            Object animObj = targetView.getTag();
            if (animObj instanceof ObjectAnimator) {
                ((ObjectAnimator) animObj).cancel();
            }
            ObjectAnimator scaleAnimator = ObjectAnimator.ofFloat(targetView,
                    scaleProperty,
                    startValue,
                    endValue);
            scaleAnimator.setDuration(duration);
            scaleAnimator.start();
            targetView.setTag(scaleAnimator);
        }

        private void showDeleteArea() {
            // Clearing first stops a hide animation still in progress before the area is made
            // visible and fades in again.
            deleteArea.clearAnimation();
            deleteArea.setVisibility(View.VISIBLE);
            deleteArea.startAnimation(showDeleteAnim);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            // Shifts the dragged entry one step at a time so the list matches notifyItemMoved.
            // Moving from 1 to 4 swaps (1,2), (2,3), (3,4), leaving the item at 4 and entries 2 to
            // 4 each one place earlier. Returning true tells ItemTouchHelper the move happened.
            int fromPosition = viewHolder.getAdapterPosition();
            int toPosition = target.getAdapterPosition();
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(plugins, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(plugins, i, i - 1);
                }
            }
            pluginAdapter.notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

        }

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            // Dragging is allowed in all four directions to suit the grid. Swipe flags are 0, so
            // onSwiped is never triggered.
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            final int swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public long getAnimationDuration(RecyclerView recyclerView, int animationType, float animateDx, float animateDy) {
            return super.getAnimationDuration(recyclerView, animationType, animateDx, animateDy);
        }

        @Override
        public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // While a scale animation runs, the hit test is skipped and the item is just drawn, so
            // no new animation interrupts it.
            if (isAnimating(viewHolder.itemView)) {
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                return;
            }

            int deleteAreaWidth = deleteArea.getWidth();
            int deleteAreaHeight = deleteArea.getHeight();
            int location[] = new int[2];
            deleteArea.getLocationInWindow(location);
            int deleteAreaLeft = location[0];
            int deleteAreaTop = location[1];

            int itemWidth = viewHolder.itemView.getWidth();
            int itemHeight = viewHolder.itemView.getHeight();
            int itemLoc[] = new int[2];
            viewHolder.itemView.getLocationInWindow(itemLoc);
            int itemLeft = itemLoc[0];
            int itemTop = itemLoc[1];

            // The centre is estimated from the top-left corner plus half the size scaled by
            // currentScale. Example: left 100 and width 200 at scale 1.2 give halfWidth 120 and
            // itemX 220. The area bounds below are exclusive on both sides.
            int halfWidth = (int)(itemWidth * currentScale) / 2;
            int halfHeight = (int)(itemHeight * currentScale) / 2;

            int itemX = itemLeft + halfWidth;
            int itemY = itemTop + halfHeight;

            boolean overDelete = false;

            // the dragged item counts as over the delete area when its scaled centre lies inside it
            if (itemY > deleteAreaTop && itemY < deleteAreaTop + deleteAreaHeight &&
                    itemX > deleteAreaLeft && itemX < deleteAreaLeft + deleteAreaWidth) {
                overDelete = true;
            }
            // Reacts only when the over-delete state changes during a drag, so an item resting
            // inside the area is not re-animated every frame. Entering shrinks it to 0.86 at 30%
            // alpha and enlarges the icon; leaving restores 1.2 and full opacity.
            if (overDelete != this.overDelete && dragging) {
                if (overDelete) {
                    cancelAnimator(viewHolder.itemView);
                    animateScale(viewHolder, currentScale, DRAG_SCALE, ANIMATION_DURATION);
                    viewHolder.itemView.setAlpha(DRAG_ALPHA);
                    currentScale = DRAG_SCALE;
                    setDeleteIconState(overDelete);
                } else {
                    cancelAnimator(viewHolder.itemView);
                    animateScale(viewHolder, currentScale, RAISED_SCALE, ANIMATION_DURATION);
                    viewHolder.itemView.setAlpha(1.0f);
                    currentScale = RAISED_SCALE;
                    setDeleteIconState(overDelete);
                }
            }
            // Remembered for the next frame's comparison and for onDragEnd.
            this.overDelete = overDelete;
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // With no plugins the callback does nothing, not even the base class handling.
            if (plugins != null && !plugins.isEmpty()) {
                super.onSelectedChanged(viewHolder, actionState);
                if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                    // onDragStart runs before the position is recorded. dragItem is then read from
                    // plugins at the holder's current adapter position.
                    onDragStart(viewHolder);
                    dragItemPos = viewHolder.getAdapterPosition();
                    dragItem = plugins.get(dragItemPos);
                    dragging = true;
                    selectedHolder = viewHolder;
                } else {
                    // The idle state ends the drag using the holder saved at start, then resets
                    // all drag state so dragItemPos is -1 again.
                    onDragEnd(selectedHolder);
                    dragging = false;
                    selectedHolder = null;
                    dragItem = null;
                    overDelete = false;
                    dragItemPos = -1;
                }
            }
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            // Rebinds every item after the gesture so all cells reflect the reordered or shortened
            // list.
            pluginAdapter.notifyDataSetChanged();
        }


    }
}
