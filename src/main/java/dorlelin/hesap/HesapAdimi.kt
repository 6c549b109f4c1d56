/*
 * Declares a private enum of three step values, usable only within this file.
 */
package dorlelin.hesap

private enum class HesapAdimi { KAYIT, GIRIS, SIFRE }
