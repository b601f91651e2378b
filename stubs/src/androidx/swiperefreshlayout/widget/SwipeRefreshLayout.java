/*
 * Stand-in for androidx's SwipeRefreshLayout, which no registry here serves. Written from this
 * app's calls only: a layout with one child that calls its OnRefreshListener when the child is
 * pulled down from its top, and shows a plain dot in the scheme colour while it refreshes.
 */
package androidx.swiperefreshlayout.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener listener;
    private boolean refreshing;
    private float inicioY = -1;
    private final Paint punto = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fondo = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SwipeRefreshLayout(Context context) {
        super(context);
        setWillNotDraw(false);
        punto.setColor(0xFF000000);
        fondo.setColor(0xFFFFFFFF);
    }

    public void setOnRefreshListener(OnRefreshListener l) { listener = l; }

    public void setColorSchemeColors(int... colors) { if (colors.length > 0) punto.setColor(colors[0]); }

    public void setProgressBackgroundColorSchemeColor(int color) { fondo.setColor(color); }

    public void setRefreshing(boolean r) { refreshing = r; invalidate(); }

    /** Distancia que hay que tirar hacia abajo para refrescar. */
    private float umbral() { return 64 * getResources().getDisplayMetrics().density; }

    private boolean hijoArriba() {
        return getChildCount() == 0 || !getChildAt(0).canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) inicioY = hijoArriba() ? e.getY() : -1;
        return inicioY >= 0 && e.getActionMasked() == MotionEvent.ACTION_MOVE && hijoArriba()
                && e.getY() - inicioY > umbral() / 4;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int a = e.getActionMasked();
        if (a == MotionEvent.ACTION_DOWN) { inicioY = hijoArriba() ? e.getY() : -1; return inicioY >= 0; }
        if (a == MotionEvent.ACTION_UP && inicioY >= 0) {
            if (!refreshing && e.getY() - inicioY > umbral()) {
                setRefreshing(true);
                if (listener != null) listener.onRefresh();
            }
            inicioY = -1;
        }
        return a == MotionEvent.ACTION_MOVE && inicioY >= 0 || a == MotionEvent.ACTION_UP;
    }

    @Override
    protected void dispatchDraw(Canvas c) {
        super.dispatchDraw(c);
        if (!refreshing) return;
        float r = 20 * getResources().getDisplayMetrics().density;
        c.drawCircle(getWidth() / 2f, r * 1.5f, r, fondo);
        c.drawCircle(getWidth() / 2f, r * 1.5f, r / 2, punto);
    }
}
