// Stand-in for navigation-ui-ktx 2.3.5 (not served): the extensions the app calls, on the served navigation-ui.
@file:JvmName("NavigationUiKt")

package androidx.navigation.ui

import androidx.appcompat.app.AppCompatActivity
import androidx.customview.widget.Openable
import androidx.navigation.NavController
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView

fun AppBarConfiguration(topLevelDestinationIds: Set<Int>, drawerLayout: Openable?): AppBarConfiguration =
    AppBarConfiguration.Builder(topLevelDestinationIds).setOpenableLayout(drawerLayout).build()

fun AppCompatActivity.setupActionBarWithNavController(navController: NavController, configuration: AppBarConfiguration) =
    NavigationUI.setupActionBarWithNavController(this, navController, configuration)

fun NavigationView.setupWithNavController(navController: NavController) =
    NavigationUI.setupWithNavController(this, navController)

fun BottomNavigationView.setupWithNavController(navController: NavController) =
    NavigationUI.setupWithNavController(this, navController)

fun NavController.navigateUp(configuration: AppBarConfiguration): Boolean =
    NavigationUI.navigateUp(this, configuration)
