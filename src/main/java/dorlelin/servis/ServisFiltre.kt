/*
 * Six filter choices, each paired with a fixed Turkish label in ad.
 */
package dorlelin.servis

enum class ServisFiltre(val ad: String) {
    ACIK("Açık"), TAMIRDE("Tamirde"), HAZIR("Hazır"),
    IADE("İade"), BUGUN("Bugün teslim"), TUMU("Tümü"),
}
