/*
 * Each helper only reads or writes the value of a Compose MutableState handed in by the caller, so
 * the caller owns every piece of state and these functions keep none of their own. The name
 * prefixes group the helpers by screen. The one helper that goes past state access is the list
 * refresh, which loads users from HesapDeposu.
 */
package dorlelin.ekran

import androidx.compose.runtime.MutableState
import dorlelin.hesap.Firma
import dorlelin.hesap.HesapDeposu
import dorlelin.hesap.Izin
import dorlelin.hesap.Kullanici
import dorlelin.hesap.Rol
import kotlin.Pair

// Private state getter and setter helpers for the settings screens (the settings page, the firm
// settings, the user list and the user editor), plus the check that tells whether any other
// active administrator remains.

private fun ayarlarPenceresiBolumOku(bolumState: MutableState<AyarBolumu>): AyarBolumu {
    // Reading value during composition makes the caller recompose when the section is later
    // written.
    return bolumState.value
}

private fun ayarlarPenceresiBolumYaz(bolumState: MutableState<AyarBolumu>, bolumu: AyarBolumu) {
    // Writing replaces the whole section value, and readers of bolumState see it on their next
    // recomposition.
    bolumState.value = bolumu
}

/**
 * This state is separate from the f state below, so the two Firma values can differ; nothing here
 * compares them.
 */
private fun firmaAyarlariIlkOku(ilkState: MutableState<Firma>): Firma {
    return ilkState.value
}

private fun firmaAyarlariIlkYaz(ilkState: MutableState<Firma>, firma: Firma) {
    ilkState.value = firma
}

private fun firmaAyarlariFOku(fState: MutableState<Firma>): Firma {
    return fState.value
}

private fun firmaAyarlariFYaz(fState: MutableState<Firma>, firma: Firma) {
    fState.value = firma
}

/**
 * The message is a String paired with a Boolean, and these helpers pass both parts through without
 * reading them.
 */
private fun firmaAyarlariMesajOku(mesajState: MutableState<Pair<String, Boolean>>): Pair<String, Boolean> {
    return mesajState.value
}

private fun firmaAyarlariMesajYaz(mesajState: MutableState<Pair<String, Boolean>>, pair: Pair<String, Boolean>) {
    mesajState.value = pair
}

private fun kullaniciAyarlariListeOku(listeState: MutableState<List<Kullanici>>): List<Kullanici> {
    return listeState.value
}

/**
 * The list is always swapped as a whole, never changed in place, so this write is what readers
 * observe.
 */
private fun kullaniciAyarlariListeYaz(listeState: MutableState<List<Kullanici>>, list: List<Kullanici>) {
    listeState.value = list
}

private fun kullaniciAyarlariGirisOku(girisState: MutableState<Boolean>): Boolean {
    return girisState.value
}

private fun kullaniciAyarlariGirisYaz(girisState: MutableState<Boolean>, z: Boolean) {
    girisState.value = z
}

/**
 * Null is an accepted value here, both read and written as it is.
 */
private fun kullaniciAyarlariSeciliIdOku(seciliIdState: MutableState<Long?>): Long? {
    return seciliIdState.value
}

private fun kullaniciAyarlariSeciliIdYaz(seciliIdState: MutableState<Long?>, l: Long?) {
    seciliIdState.value = l
}

private fun kullaniciAyarlariYeniOku(yeniState: MutableState<Boolean>): Boolean {
    return yeniState.value
}

private fun kullaniciAyarlariYeniYaz(yeniState: MutableState<Boolean>, z: Boolean) {
    yeniState.value = z
}

/**
 * Holds a whole Kullanici rather than an id, so a later read returns exactly the object that was
 * written.
 */
private fun kullaniciAyarlariSifreSifirlaOku(sifreSifirlaState: MutableState<Kullanici>): Kullanici {
    return sifreSifirlaState.value
}

private fun kullaniciAyarlariSifreSifirlaYaz(sifreSifirlaState: MutableState<Kullanici>, kullanici: Kullanici) {
    sifreSifirlaState.value = kullanici
}

private fun kullaniciAyarlariBilgiOku(bilgiState: MutableState<String>): String {
    return bilgiState.value
}

private fun kullaniciAyarlariBilgiYaz(bilgiState: MutableState<String>, s: String) {
    bilgiState.value = s
}

private fun kullaniciAyarlariTazele(depo: HesapDeposu, listeState: MutableState<List<Kullanici>>) {
    // Each call asks depo for a fresh list and overwrites the state, dropping any list written
    // earlier through kullaniciAyarlariListeYaz.
    kullaniciAyarlariListeYaz(listeState, depo.kullanicilar())
}

private fun kullaniciDuzenleAdOku(adState: MutableState<String>): String {
    return adState.value
}

private fun kullaniciDuzenleAdYaz(adState: MutableState<String>, s: String) {
    adState.value = s
}

private fun kullaniciDuzenleKadiOku(kadiState: MutableState<String>): String {
    return kadiState.value
}

private fun kullaniciDuzenleKadiYaz(kadiState: MutableState<String>, s: String) {
    kadiState.value = s
}

/**
 * This flag is stored apart from the kadi text, so changing one never changes the other.
 */
private fun kullaniciDuzenleKadiElleOku(kadiElleState: MutableState<Boolean>): Boolean {
    return kadiElleState.value
}

private fun kullaniciDuzenleKadiElleYaz(kadiElleState: MutableState<Boolean>, z: Boolean) {
    kadiElleState.value = z
}

private fun kullaniciDuzenleRolOku(rolState: MutableState<Rol>): Rol {
    return rolState.value
}

private fun kullaniciDuzenleRolYaz(rolState: MutableState<Rol>, rol: Rol) {
    rolState.value = rol
}

private fun kullaniciDuzenleIzinlerOku(izinlerState: MutableState<Set<Izin>>): Set<Izin> {
    return izinlerState.value
}

/**
 * The set is replaced whole; to add a permission, write a new set made from the one read, such as
 * izinler + x.
 */
private fun kullaniciDuzenleIzinlerYaz(izinlerState: MutableState<Set<Izin>>, set: Set<Izin>) {
    izinlerState.value = set
}

private fun kullaniciDuzenleSifreOku(sifreState: MutableState<String>): String {
    return sifreState.value
}

private fun kullaniciDuzenleSifreYaz(sifreState: MutableState<String>, s: String) {
    sifreState.value = s
}

/**
 * The repeat text is held apart from sifre; none of these helpers checks whether the two strings
 * match.
 */
private fun kullaniciDuzenleTekrarOku(tekrarState: MutableState<String>): String {
    return tekrarState.value
}

private fun kullaniciDuzenleTekrarYaz(tekrarState: MutableState<String>, s: String) {
    tekrarState.value = s
}

private fun kullaniciDuzenleHataOku(hataState: MutableState<String>): String {
    return hataState.value
}

/**
 * Any string is stored unchanged, including an empty one, with no meaning given to it here.
 */
private fun kullaniciDuzenleHataYaz(hataState: MutableState<String>, s: String) {
    hataState.value = s
}

/** [haric] dışında listede aktif yönetici kalmadıysa true döner. */
private fun kullaniciDuzenleSonYonetici(liste: List<Kullanici>, haric: Long?): Boolean =
    liste.none { it.id != haric && it.aktif && it.yonetici }
