/*
 * Calendar widget variant that requests the "global" scope.
 */
package es.evmebex.equipo;

/**
 * Forma del widget con el calendario global de todos.
 */
public class WidgetGlobal extends WidgetCalendario {
    @Override
    protected String alcance() {
        return "global";
    }
}
