/*
 * Draws a chart marker that labels the highlighted entry as "x - y". It formats x with the
 * supplied date formatter and y with the value formatter, then places itself horizontally centered
 * above the point.
 */
package co.ralderex.goalsome2.View.Analyze;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.TextView;

import co.ralderex.goalsome2.R;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

@SuppressLint("ViewConstructor")
public class XYMarkerView extends MarkerView {

    private final TextView tvContent;
    private final ProjectAnalyzeXDateFormatter xAxisValueFormatter;
    private final ProjectAnalyzeYFormatter yAxisValueFormatter;


    public XYMarkerView(Context context, ProjectAnalyzeXDateFormatter xAxisValueFormatter, ProjectAnalyzeYFormatter yAxisValueFormatter) {

        super(context, R.layout.custom_marker_view);
        this.xAxisValueFormatter = xAxisValueFormatter;
        this.yAxisValueFormatter = yAxisValueFormatter;
        // The TextView comes from the custom_marker_view layout passed to the superclass, so that
        // layout must contain the tvContent id.
        tvContent = findViewById(R.id.tvContent);
    }

    // CALLBACK EVERY TIME THE MARKER IS  RE-DRAWN, CAN BE USED TO UPDATE THE CONTENT (LABEL TEXT)
    @Override
    public void  refreshContent(Entry entry, Highlight highlight){
        String value = yAxisValueFormatter.getFormattedValue(entry.getY(), entry, 0,null);
        // An empty formatted value is shown as 0, so a y that formats to nothing still yields a
        // label such as "x - 0".
        if (value.isEmpty()) value = "0";
        tvContent.setText(String.format("%s - %s",xAxisValueFormatter.getFormattedValue(entry.getX(),null),value));
        // The text is set before calling super, because the base MarkerView measures and lays
        // itself out there, and the size must fit the new label.
        super.refreshContent(entry,highlight);
    }

    @Override
    public MPPointF getOffset(){
        // Shifts the marker left by half its width, which centers it on the point, and up by its
        // height plus 300 px. For example, a 200×80 marker sits 100 px left and 380 px above.
        return new MPPointF(-(getWidth() / 2),-getHeight()-300);
    }

}
