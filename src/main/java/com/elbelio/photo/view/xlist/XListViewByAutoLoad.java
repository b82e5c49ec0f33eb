/*
 * A ListView that lets the user pull a header down at the top to start a refresh, and asks for
 * more rows once scrolling reaches the last item. The constructor adds one header and one footer,
 * and registers the view as its own scroll listener. onTouchEvent grows or collapses the header
 * content by changing its layout height, while onScroll detects the moment the end comes into
 * view. The refreshing and loadingMore flags stay set until the caller calls stopRefresh or
 * stopLoadMore, and no load-more starts while a refresh runs.
 */
package com.elbelio.photo.view.xlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.elbelio.photo.R;

/**
 * 下拉刷新、滑到底部自动加载更多的ListView。
 * 刷新头是位置0的header，所以调用方的列表位置从1开始。
 */
public class XListViewByAutoLoad extends ListView implements AbsListView.OnScrollListener {

    /**
     * onRefresh runs when a pull is released at or past the full header height, and onLoadMore
     * runs when the end is reached. Each stays blocked until stopRefresh or stopLoadMore clears
     * its flag.
     */
    public interface XListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /**
     * Finger movement is divided by this before it grows the header, so a 90px drag adds 90 / 1.8
     * = 50px of header.
     */
    private static final float PULL_RATIO = 1.8f;

    private XListViewListener listener;
    private View headerContent;
    private TextView headerText;
    private TextView footerText;
    /**
     * Full header height in pixels. Releasing at or beyond it starts a refresh, and the header
     * snaps back to it while refreshing.
     */
    private int headerHeight;
    /**
     * -1 means no gesture is in progress. A MOVE that arrives without a DOWN takes its own
     * position as the start, so its first delta is 0.
     */
    private float lastY = -1;
    private boolean refreshing;
    private boolean pullLoadEnable;
    private boolean loadingMore;
    /**
     * Whether the previous onScroll saw the end, so load-more fires only on the change from
     * not-at-end to at-end.
     */
    private boolean lastAtEnd;

    public XListViewByAutoLoad(Context context) {
        this(context, null);
    }

    public XListViewByAutoLoad(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        View header = inflater.inflate(R.layout.xlistview_header, this, false);
        headerContent = header.findViewById(R.id.xlistview_header_content);
        headerText = (TextView) header.findViewById(R.id.xlistview_header_text);
        headerHeight = getResources().getDimensionPixelSize(R.dimen.view_xlist_header_height);
        // Added before any other header, so it is adapter position 0 and is not selectable.
        addHeaderView(header, null, false);

        View footer = inflater.inflate(R.layout.xlistview_footer, this, false);
        footerText = (TextView) footer.findViewById(R.id.xlistview_footer_text);
        addFooterView(footer, null, false);

        // Scroll events drive the auto-load check in onScroll.
        super.setOnScrollListener(this);
    }

    public void setXListViewListener(XListViewListener listener) {
        this.listener = listener;
    }

    /**
     * 开关自动加载更多，同时显示/隐藏底部的加载提示
     */
    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        // Disabling also drops a pending load, so re-enabling can trigger a load without a
        // stopLoadMore call.
        if (!enable) {
            loadingMore = false;
        }
        footerText.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    public void stopRefresh() {
        // Cleared before the collapse so that setHeaderHeight picks the pull text and not the
        // refreshing text.
        refreshing = false;
        setHeaderHeight(0);
    }

    public void stopLoadMore() {
        loadingMore = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (lastY == -1) {
                    lastY = ev.getRawY();
                }
                float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                int current = visibleHeaderHeight();
                // Pulling only happens with the header row first and no refresh running. A
                // downward drag starts it, and once the header is open an upward drag shrinks it.
                // Example: current 40 and deltaY 18 give 40 + 18 / 1.8 = 50.
                if (getFirstVisiblePosition() == 0 && !refreshing && (current > 0 || deltaY > 0)) {
                    // 顶部继续下拉：拉出刷新头
                    setHeaderHeight((int) (current + deltaY / PULL_RATIO));
                    // Keeps the list at the top while the header grows, so the drag resizes the
                    // header instead of scrolling rows.
                    setSelection(0);
                }
                break;
            default:
                // ACTION_UP / ACTION_CANCEL
                lastY = -1;
                // On release, a pull that reached full height snaps to full height and starts a
                // refresh. A shorter pull collapses to 0.
                if (getFirstVisiblePosition() == 0 && !refreshing && visibleHeaderHeight() > 0) {
                    if (visibleHeaderHeight() >= headerHeight) {
                        refreshing = true;
                        setHeaderHeight(headerHeight);
                        if (listener != null) {
                            listener.onRefresh();
                        }
                    } else {
                        setHeaderHeight(0);
                    }
                }
                break;
        }
        // The event is always passed on to ListView, so normal scrolling and clicks keep working.
        return super.onTouchEvent(ev);
    }

    private int visibleHeaderHeight() {
        // The header content's layout height is the pull state itself; no separate field tracks
        // it.
        return headerContent.getLayoutParams().height;
    }

    private void setHeaderHeight(int height) {
        // Clamped so that dragging back up past the top cannot produce a negative height.
        height = Math.max(0, height);
        headerContent.getLayoutParams().height = height;
        headerContent.requestLayout();
        if (refreshing) {
            headerText.setText(R.string.view_xlist_refreshing);
        } else if (height >= headerHeight) {
            headerText.setText(R.string.view_xlist_release);
        } else {
            headerText.setText(R.string.view_xlist_pull);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // 有数据时滑到最后一项（底部）自动加载更多，加载中不重复触发；
        // 只在“滑到底”的那一刻触发，加载回来的数据仍不满一屏时不会反复加载
        int dataCount = totalItemCount - getHeaderViewsCount() - getFooterViewsCount();
        // dataCount leaves out the header and footer, so a list showing only those never counts as
        // at the end. Example: 1 header + 10 rows + 1 footer = 12 in total; with first item 5 and
        // 7 visible, 5 + 7 >= 12 is the end.
        boolean atEnd = dataCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
        boolean reachedEnd = atEnd && !lastAtEnd;
        lastAtEnd = atEnd;
        // loadingMore is set before the callback, so another onScroll during the callback cannot
        // fire a second load.
        if (reachedEnd && pullLoadEnable && !loadingMore && !refreshing) {
            loadingMore = true;
            if (listener != null) {
                listener.onLoadMore();
            }
        }
    }
}
