// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting, a renderer): the chart description
// (only shown or hidden here).
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
