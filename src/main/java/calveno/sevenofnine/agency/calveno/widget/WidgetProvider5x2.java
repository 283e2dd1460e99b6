/*
 * Widget provider that keeps every SmallWidgetProvider behaviour but reports type 4.
 */
package calveno.sevenofnine.agency.calveno.widget;

public class WidgetProvider5x2 extends SmallWidgetProvider {
    @Override
    int getType() {
        return 4;
    }
}
