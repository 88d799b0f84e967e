package com.selrato.common.widget;

import android.graphics.Point;
import android.graphics.PointF;

/**
 * 使用側のウィジェットが実装すべきインターフェース
 */
public interface RotateLayoutableWidget {
    /**
     * ウィジェットのレイアウト変更イベントを受け取るようにする
     */
    void setOnLayoutListener(RotateLayoutableWidget.OnLayoutListener layoutListener);

    /**
     * 方向を設定する
     * @param degree 方向（Degree）
     */
    void setRotate(float degree);

    /**
     * @return ウィジェットの中心座標をViewの座標系で返す
     */
    PointF getCenter();

    /**
     * @return ウィジェットのサイズを返す
     */
    Point getSize();

    /**
     * 可視設定
     * @param visibility 可視状態
     */
    void setVisibility(int visibility);

    /**
     * レイアウト要求
     * @param left 左
     * @param top 上
     * @param right 右
     * @param bottom 下
     */
    void layout(int left, int top, int right, int bottom);

    /**
     * Layout callback whose parameters mirror View.onLayout: a changed flag and the new left, top,
     * right and bottom bounds.
     */
    public interface OnLayoutListener {
        void onLayout(boolean changed, int left, int top, int right, int bottom);
    }
}
