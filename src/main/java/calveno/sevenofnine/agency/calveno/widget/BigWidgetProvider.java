/*
 * Widget provider that keeps every SmallWidgetProvider behaviour but reports type 2.
 */
package calveno.sevenofnine.agency.calveno.widget;

public class BigWidgetProvider extends SmallWidgetProvider {
    @Override
    int getType() {
        return 2;
    }
}
