package app.shared.lib.modules;

public class AppState {
    public static Integer reservationId = null;
}
