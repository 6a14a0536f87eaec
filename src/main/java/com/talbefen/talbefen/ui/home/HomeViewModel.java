/*
 * Empty ViewModel subclass with no fields or methods, so it keeps no state.
 */
package com.talbefen.talbefen.ui.home;

import androidx.lifecycle.ViewModel;

public class HomeViewModel extends ViewModel {
}
