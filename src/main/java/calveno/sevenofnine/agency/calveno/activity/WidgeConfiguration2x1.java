/*
 * Selects widget type 1 for the configuration screen it extends.
 */
package calveno.sevenofnine.agency.calveno.activity;

public class WidgeConfiguration2x1 extends WidgetConfigurationActivity{

    @Override
    public int getWidgetType() {
        return 1;
    }
}
