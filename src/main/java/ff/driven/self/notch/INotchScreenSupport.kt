package ff.driven.self.notch

import android.graphics.Rect
import android.view.Window

/**
 * Notch屏幕支持
 * @param hasNotchInScreen 是否有凹槽
 * @param getNotchSize 获取凹槽区域
 * @param setWindowLayoutAroundNotch 设置窗口可以绘制到凹槽区域（刘海）
 * @param setWindowLayoutBlockNotch 设置窗口留出凹槽区域（刘海）
 */
interface INotchScreenSupport {

    fun hasNotchInScreen(window: Window): Boolean

    /**
     * May hold several Rects, one per cutout; empty means no cutout was found.
     */
    fun getNotchSize(window: Window): List<Rect>

    fun setWindowLayoutAroundNotch(window: Window)

    fun setWindowLayoutBlockNotch(window: Window)
}
