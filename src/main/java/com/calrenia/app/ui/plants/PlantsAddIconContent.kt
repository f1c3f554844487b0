/*
 * Plus icon whose content description reads "Add space" when spaces is true and "Add plant"
 * otherwise.
 */
package com.calrenia.app.ui.plants

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun PlantsAddIconContent(spaces: Boolean) {
    Icon(Icons.Outlined.Add, contentDescription = "Add " + (if (spaces) "space" else "plant"))
}
