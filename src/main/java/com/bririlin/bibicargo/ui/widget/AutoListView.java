package com.bririlin.bibicargo.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A list that reloads when pulled down at its top and loads more when scrolled to its end. Its header
 * row (pull to refresh) comes first, so items start at position 1; its footer row is "load more".
 */
public class AutoListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnLoadListener {
        void onLoad();
    }

    /** Items a page holds: a count that is not a whole multiple of it means the last page came. */
    private static final int PAGE_SIZE = 10;
    /** How far (px) the list must be pulled down to refresh. */
    private static final int PULL_DISTANCE = 100;

    private final TextView header;
    private final TextView footer;
    private OnRefreshListener onRefreshListener;
    private OnLoadListener onLoadListener;
    private boolean refreshing;
    private boolean loading;
    private boolean loadFull = true;
    private float downY = -1;

    public AutoListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        header = row(context, "下拉刷新");
        footer = row(context, "");
        addHeaderView(header, null, false);
        addFooterView(footer, null, false);
        setOnScrollListener(this);
    }

    private static TextView row(Context context, String text) {
        TextView row = new TextView(context);
        row.setGravity(Gravity.CENTER);
        row.setPadding(0, 30, 0, 30);
        row.setText(text);
        return row;
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    public void setOnLoadListener(OnLoadListener onLoadListener) {
        this.onLoadListener = onLoadListener;
    }

    public void onRefreshComplete() {
        refreshing = false;
        header.setText("下拉刷新");
    }

    public void onLoadComplete() {
        loading = false;
    }

    /**
     * @param resultSize the number of items the list holds, 0 after an empty reply
     */
    public void setResultSize(int resultSize) {
        loadFull = resultSize <= 0 || resultSize % PAGE_SIZE != 0;
        footer.setText(loadFull ? "沒有更多了" : "上拉加載更多");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float pulled = event.getY() - downY;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = getFirstVisiblePosition() == 0 ? event.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (downY >= 0 && !refreshing) {
                    header.setText(pulled > PULL_DISTANCE ? "鬆開刷新" : "下拉刷新");
                }
                break;
            case MotionEvent.ACTION_UP:
                if (downY >= 0 && !refreshing && pulled > PULL_DISTANCE && onRefreshListener != null) {
                    refreshing = true;
                    header.setText("正在刷新...");
                    onRefreshListener.onRefresh();
                }
                downY = -1;
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE && !loading && !loadFull && onLoadListener != null
                && getLastVisiblePosition() == getCount() - 1) {
            loading = true;
            footer.setText("正在加載...");
            onLoadListener.onLoad();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
