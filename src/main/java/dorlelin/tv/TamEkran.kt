/*
 * Switches a Swing frame into and out of full screen and keeps the data needed to undo it. On
 * Windows, entering saves the window's style, extended style, bounds and extended state, strips
 * the border bits and stretches the window over its monitor. Leaving writes those saved values
 * back. So a close call only restores correctly after a successful open call on the same instance.
 */
package dorlelin.tv

import com.sun.jna.Native
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinUser
import javax.swing.JFrame

// Pencereyi tam ekrana alan ve eski boyuta geri döndüren yardımcı.
// Windows'ta pencereyi çerçevesiz yapıp bulunduğu monitörü kaplatır.
// Windows dışında standart tam ekran moduna düşer.
internal class TamEkran {
    /**
     * Current mode. A call asking for the mode already in effect returns at once, so repeated
     * calls do nothing.
     */
    var acik = false
        private set

    /**
     * The Windows values below are captured when entering and written back when leaving. If
     * eskiKonum is null, the size and position are not restored.
     */
    private var eskiStil = 0
    private var eskiDisStil = 0
    private var eskiKonum: WinDef.RECT? = null
    private var eskiDurum = 0

    fun ayarla(f: JFrame, ac: Boolean) {
        if (ac == acik) return
        val windows = System.getProperty("os.name").lowercase().contains("win")
        if (!windows) {
            try {
                val gd = f.graphicsConfiguration.device
                // If this throws, the error is swallowed and acik keeps its previous value.
                gd.fullScreenWindow = if (ac) f else null
                acik = ac
            } catch (_: Throwable) {}
            return
        }
        try {
            val u = User32.INSTANCE
            val hwnd = WinDef.HWND(Native.getWindowPointer(f))
            val GWL_STYLE = -16
            val GWL_EXSTYLE = -20
            val WS_CAPTION = 0x00C00000
            val WS_THICKFRAME = 0x00040000
            val WS_EX_DLGMODALFRAME = 0x00000001
            val WS_EX_WINDOWEDGE = 0x00000100
            val WS_EX_CLIENTEDGE = 0x00000200
            val WS_EX_STATICEDGE = 0x00020000
            val SWP_NOZORDER = 0x0004
            val SWP_NOACTIVATE = 0x0010
            val SWP_FRAMECHANGED = 0x0020
            if (ac) {
                eskiDurum = f.extendedState
                // A maximized frame is first set to normal, and the original state is reapplied on
                // exit.
                if (f.extendedState and JFrame.MAXIMIZED_BOTH != 0) {
                    f.extendedState = JFrame.NORMAL
                }
                eskiStil = u.GetWindowLong(hwnd, GWL_STYLE)
                eskiDisStil = u.GetWindowLong(hwnd, GWL_EXSTYLE)
                val rect = WinDef.RECT()
                u.GetWindowRect(hwnd, rect)
                eskiKonum = rect
                // Only the caption and sizing-border bits are cleared; every other style bit is
                // kept as it was.
                u.SetWindowLong(hwnd, GWL_STYLE, eskiStil and (WS_CAPTION or WS_THICKFRAME).inv())
                u.SetWindowLong(
                    hwnd, GWL_EXSTYLE,
                    eskiDisStil and (WS_EX_DLGMODALFRAME or WS_EX_WINDOWEDGE or WS_EX_CLIENTEDGE or WS_EX_STATICEDGE).inv()
                )
                // The nearest monitor is used so the window fills the screen it is on; rcMonitor
                // is the whole monitor area, taskbar included.
                val mon = u.MonitorFromWindow(hwnd, WinUser.MONITOR_DEFAULTTONEAREST)
                val bilgi = WinUser.MONITORINFO()
                u.GetMonitorInfo(mon, bilgi)
                val r = bilgi.rcMonitor
                // Width and height come from the edges: a monitor spanning left 1920 to right 3840
                // gives x 1920, width 1920. SWP_FRAMECHANGED makes Windows apply the changed
                // styles.
                u.SetWindowPos(
                    hwnd, null, r.left, r.top, r.right - r.left, r.bottom - r.top,
                    SWP_NOZORDER or SWP_NOACTIVATE or SWP_FRAMECHANGED
                )
                acik = true
            } else {
                u.SetWindowLong(hwnd, GWL_STYLE, eskiStil)
                u.SetWindowLong(hwnd, GWL_EXSTYLE, eskiDisStil)
                eskiKonum?.let {
                    u.SetWindowPos(
                        hwnd, null, it.left, it.top, it.right - it.left, it.bottom - it.top,
                        SWP_NOZORDER or SWP_NOACTIVATE or SWP_FRAMECHANGED
                    )
                }
                acik = false
                // The maximized state is reapplied after the saved bounds, and only if the frame
                // was maximized before entering.
                if (eskiDurum and JFrame.MAXIMIZED_BOTH != 0) f.extendedState = eskiDurum
            }
        } catch (t: Throwable) {
            // Unlike the non-Windows path, a failure here is rethrown to the caller.
            throw IllegalStateException("Tam ekran yapılamadı", t)
        }
    }
}
