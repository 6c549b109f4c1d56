/*
 * The two kernel32 calls that TV mode uses on Windows to lower its own process priority.
 */
package dorlelin.tv

import com.sun.jna.Library
import com.sun.jna.Pointer

/** kernel32: süreç önceliği. */
interface Kernel32Oncelik : Library {
    fun GetCurrentProcess(): Pointer?
    fun SetPriorityClass(hProcess: Pointer?, dwPriorityClass: Int): Boolean
}
