package app.data;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

import model.ClientGroup;
import navigation.Maneuver;

/**
 * The round screen's voice guide. It speaks maneuvers through Android's TextToSpeech, and takes
 * the recording controllers' reports: a delivery point recorded, a stop's clients selected.
 * Nothing is spoken before the engine is ready.
 */
public class DataInitializer implements TextToSpeech.OnInitListener {
    /** By maneuver type: 0 continue, 1 right, 2 left, 3 u-turn. */
    private static final String[] TURNS = {"continuez tout droit", "tournez à droite", "tournez à gauche", "faites demi-tour"};
    /** A maneuver closer than this to the next one is announced with it. */
    private static final int CHAIN_DISTANCE = 30;

    private final TextToSpeech speech;
    private boolean ready;
    private int announcedInstruction = -1;

    public DataInitializer(Context context) {
        speech = new TextToSpeech(context, this);
    }

    @Override
    public void onInit(int status) {
        ready = status == TextToSpeech.SUCCESS;
        if (ready) {
            speech.setLanguage(Locale.FRENCH);
        }
    }

    private void say(String text) {
        if (ready) {
            speech.speak(text, TextToSpeech.QUEUE_FLUSH, null, text);
        }
    }

    public void announce(Maneuver maneuver) {
        say(TURNS[maneuver.getType()]);
    }

    /**
     * Each instruction is spoken once, and only for a turn, e.g. "dans 120 mètres, tournez à
     * gauche"; a next turn within CHAIN_DISTANCE of it is added with "puis".
     */
    public void announceUpdate(int instruction, Maneuver maneuver, int distance, Maneuver nextManeuver) {
        if (instruction != announcedInstruction && maneuver != null && maneuver.getType() != 0) {
            announcedInstruction = instruction;
            String text = "dans " + distance + " mètres, " + TURNS[maneuver.getType()];
            if (nextManeuver != null && nextManeuver.getType() != 0 && maneuver.getDistance() < CHAIN_DISTANCE) {
                text += ", puis " + TURNS[nextManeuver.getType()];
            }
            say(text);
        }
    }

    public void announceNearDestination() {
        say("vous arrivez au point de livraison");
    }

    /** Forgets what was announced, so the next instruction is spoken again. */
    public void clearAnnouncements() {
        announcedInstruction = -1;
        speech.stop();
    }

    public void reset() {
        clearAnnouncements();
    }

    public void markRecorded() {
        say("point de livraison enregistré");
    }

    /** The stop whose clients are being served: its note, if any, is read out. */
    public void setClient(ClientGroup group) {
        if (group.getNote().length() > 0) {
            say(group.getNote());
        }
    }
}
