/*
 * Stand-in plumbing for the home screen that hosts the widget: Robolectric's AppWidgetManager
 * shadow applies full updates only, so this shadow also applies the app's partial updates to the
 * widget's views.
 */
package com.example.standins

import android.appwidget.AppWidgetManager
import android.widget.RemoteViews
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager

@Implements(AppWidgetManager::class)
class WidgetHostShadow : ShadowAppWidgetManager() {
    @Implementation
    fun partiallyUpdateAppWidget(appWidgetIds: IntArray, views: RemoteViews) {
        appWidgetIds.forEach { id -> getViewFor(id)?.let { views.reapply(RuntimeEnvironment.getApplication(), it) } }
    }
}
