/*
 * Declares an empty class with no fields or methods.
 */
package ru.rl.android.spkey.handlers;

public class ChangeLanguageHandler {
}
