/*
 * A ViewModel that has no state or methods of its own.
 */
package com.bririlin.bibicargo.bibi.ui.dashboard;

import androidx.lifecycle.ViewModel;

public class DashboardViewModel extends ViewModel {
}
