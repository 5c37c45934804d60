/*
 * Empty deprecated class with no fields or methods.
 */
package ru.rl.android.spkey.adsupport.actions;

@Deprecated
public class AdAskBannerAction {
}
