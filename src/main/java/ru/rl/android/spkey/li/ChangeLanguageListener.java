/*
 * Empty interface that declares no methods to implement.
 */
package ru.rl.android.spkey.li;

public interface ChangeLanguageListener {
    
}
