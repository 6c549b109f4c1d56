/*
 * Input key actions as plain constants with no attached values.
 */
package dorlelin.tv

enum class IptvTus { YUKARI, ASAGI, SOL, SAG, BOSLUK, TAM_EKRAN, SESSIZ, SES_ARTI, SES_EKSI, GERI, ESC, RAKAM, BILGI }
