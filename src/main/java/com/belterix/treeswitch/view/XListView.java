/*
 * Keeps a hidden header row whose layout height is the pull-to-refresh state: touch moves change
 * that height through setHeaderVisibleHeight, and reading it back gives the current pull. The
 * flags refreshing and loading mark a request in flight from its start method until the caller's
 * stop method, and they block a second start meanwhile. A release, meaning any action that is not
 * a down or a move, decides between starting a refresh and collapsing the header, and turns an
 * upward pull at the list's end into a load. Every event still reaches ListView, so normal
 * scrolling goes on alongside.
 */
package com.belterix.treeswitch.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belterix.treeswitch.activity.R;

/**
 * A ListView with pull-to-refresh and load-more. Pulling the first row down past the header's
 * height and letting go calls onRefresh; tapping the footer, or pulling up at the end of the list
 * and letting go, calls onLoadMore. The caller ends each with stopRefresh or stopLoadMore.
 */
public class XListView extends ListView {

    /**
     * Both calls come from touch or click handling, so they run on the UI thread; with no listener
     * set, the flags still flip and only the stop methods clear them.
     */
    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /** A drag moves the header by a part of the finger's way, so the pull feels stiff. */
    private static final float PULL_RATIO = 1.8f;

    private IXListViewListener listener;
    /**
     * -1 means no drag is under way; a move that arrives without a recorded down takes its own
     * position as the start, so its first delta is 0.
     */
    private float lastY = -1;

    private View headerView;
    private View headerContent;
    private TextView headerHint;
    private TextView headerTime;
    private ProgressBar headerProgress;
    /**
     * Pixel height of the header content: a release above it starts a refresh, and the header is
     * held open at it while refreshing.
     */
    private int headerHeight;
    private boolean pullRefreshEnable = true;
    private boolean refreshing = false;

    private View footerContent;
    private TextView footerHint;
    private ProgressBar footerProgress;
    private boolean pullLoadEnable = false;
    private boolean loading = false;
    /**
     * Set by an upward drag at the last row and consumed by the next release.
     */
    private boolean pulledUp = false;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);

        headerView = inflater.inflate(R.layout.xlistview_header, null);
        headerContent = headerView.findViewById(R.id.xlistview_header_content);
        headerHint = (TextView) headerView.findViewById(R.id.xlistview_header_hint);
        headerTime = (TextView) headerView.findViewById(R.id.xlistview_header_time);
        headerProgress = (ProgressBar) headerView.findViewById(R.id.xlistview_header_progressbar);
        // The content keeps its full height; the header row around it opens from 0 as it is pulled.
        headerHeight = headerContent.getLayoutParams().height;
        // Rows of a ListView need AbsListView.LayoutParams; height 0 keeps the header out of sight
        // until a pull opens it.
        headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        // Passing false keeps the header row from being selectable as a list item.
        addHeaderView(headerView, null, false);

        View footerView = inflater.inflate(R.layout.xlistview_footer, null);
        footerContent = footerView.findViewById(R.id.xlistview_footer_content);
        footerHint = (TextView) footerView.findViewById(R.id.xlistview_footer_hint);
        footerProgress = (ProgressBar) footerView.findViewById(R.id.xlistview_footer_progressbar);
        // The tap goes through startLoadMore, so it does nothing while load-more is off or a load
        // is running.
        footerContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        // Hidden to match the default of pullLoadEnable, which is false.
        footerContent.setVisibility(GONE);
        addFooterView(footerView, null, false);
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
        headerContent.setVisibility(enable ? VISIBLE : INVISIBLE);
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        // GONE drops the footer's space, so the list ends at its last data row.
        footerContent.setVisibility(enable ? VISIBLE : GONE);
    }

    public void stopRefresh() {
        // Acts only during a refresh, so a stray call does not collapse a header the user is still
        // dragging.
        if (refreshing) {
            refreshing = false;
            headerHint.setText("下拉刷新");
            headerProgress.setVisibility(GONE);
            setHeaderVisibleHeight(0);
        }
    }

    public void stopLoadMore() {
        if (loading) {
            loading = false;
            footerHint.setText("查看更多");
            footerProgress.setVisibility(GONE);
        }
    }

    public void setRefreshTime(String time) {
        headerTime.setText(time);
    }

    private int getHeaderVisibleHeight() {
        return headerView.getLayoutParams().height;
    }

    private void setHeaderVisibleHeight(int height) {
        ViewGroup.LayoutParams lp = headerView.getLayoutParams();
        // Negative heights are clamped: at height 20, a drag of -54 px gives 20 + (int) (-54 /
        // 1.8) = -10, which is stored as 0.
        lp.height = Math.max(height, 0);
        headerView.setLayoutParams(lp);
    }

    private void startRefresh() {
        refreshing = true;
        headerHint.setText("正在刷新...");
        headerProgress.setVisibility(VISIBLE);
        // The header is held at exactly its content height during the refresh, whatever height the
        // release left it at.
        setHeaderVisibleHeight(headerHeight);
        if (listener != null) {
            listener.onRefresh();
        }
    }

    private void startLoadMore() {
        // Repeated taps or pulls during a load do not call onLoadMore again.
        if (!pullLoadEnable || loading) {
            return;
        }
        loading = true;
        footerHint.setText("正在加载...");
        footerProgress.setVisibility(VISIBLE);
        if (listener != null) {
            listener.onLoadMore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Any action other than a down or a move goes to the release branch, including a second
        // finger's pointer events.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (lastY == -1) {
                    lastY = ev.getRawY();
                }
                // Positive when the finger moves down; screen coordinates keep the reference fixed
                // while the header resizes.
                float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // An open header also takes upward drags, so pulling back up closes it before the
                // list scrolls; a 90 px drag moves it by 50 px.
                if (pullRefreshEnable && !refreshing && getFirstVisiblePosition() == 0
                        && (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
                    // At the top: the drag opens or closes the header instead of scrolling.
                    setHeaderVisibleHeight(getHeaderVisibleHeight() + (int) (deltaY / PULL_RATIO));
                    // The hint flips once the header passes its content height, which is the same
                    // test the release uses.
                    headerHint.setText(getHeaderVisibleHeight() > headerHeight ? "松开刷新数据" : "下拉刷新");
                    // Pins the first row, so the list does not scroll the opening header away
                    // under the finger.
                    setSelection(0);
                } else if (pullLoadEnable && !loading && deltaY < 0
                        && getLastVisiblePosition() == getCount() - 1) {
                    // Only marks the pull; the load itself waits for the release.
                    pulledUp = true;
                    footerHint.setText("松开载入更多");
                }
                break;
            default:
                // Up or cancel.
                lastY = -1;
                // With headerHeight at 60, a release at 61 px starts a refresh, while a release at
                // 60 px collapses the header.
                if (!refreshing && getHeaderVisibleHeight() > 0) {
                    // pullRefreshEnable is checked again because it may have been switched off
                    // during the drag.
                    if (pullRefreshEnable && getHeaderVisibleHeight() > headerHeight) {
                        startRefresh();
                    } else {
                        setHeaderVisibleHeight(0);
                    }
                }
                if (pulledUp) {
                    pulledUp = false;
                    footerHint.setText("查看更多");
                    // The load starts only if the end of the list is still in view after the
                    // release.
                    if (getLastVisiblePosition() == getCount() - 1) {
                        startLoadMore();
                    }
                }
                break;
        }
        // Always handing the event on keeps ListView's scrolling and flinging working; the value
        // returned is ListView's own.
        return super.onTouchEvent(ev);
    }
}
