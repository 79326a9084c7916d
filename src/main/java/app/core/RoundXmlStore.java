/*
 * Reads and writes a list of rounds as XML: a "tournees" root holds "tournee" elements with id,
 * label and statut attributes, and each of those holds "ilot" elements with id and label. Loading
 * pulls this tree into Round and Route objects and sorts the rounds by name, ignoring case.
 * loadActiveRounds then keeps the rounds with status 1. saveRounds writes the same structure, so a
 * saved file can be loaded again. Read and write errors are logged rather than thrown, so a
 * missing or malformed file yields an empty or partial list.
 */
package app.core;

import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import model.Round;
import model.Route;

public class RoundXmlStore {

    private final File file;

    public RoundXmlStore(final File f) {
        this.file = f;
    }

    private void parseRounds(final XmlPullParser parser, final List<Round> rounds)
            throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "tournees");
        // parseRound and skipElement each consume their own end tag, so the first END_TAG reached
        // at this level is the root's.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            final String name = parser.getName();
            // Starts by looking for the entry tag
            if (name.equals("tournee")) {
                rounds.add(parseRound(parser));
            } else {
                skipElement(parser);
            }
        }
    }

    /**
     * Parsing failures, including a NumberFormatException from a missing or non-numeric id or
     * statut, are caught here. Rounds added before the failure stay in the list.
     */
    private void readRounds(final List<Round> rounds) {
        try (FileInputStream in = new FileInputStream(file)) {
             /*
			 * Open our XML file and create a new XML file parser object to parse
			 * it for us:
			 */
            final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            final XmlPullParser parser = factory.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect it from the input.
            parser.setInput(in, null);
            // Moves to the root start tag, which parseRounds requires.
            parser.nextTag();

            parseRounds(parser, rounds);
        } catch (final Exception e) {
            Log.e("RemoteRoundManager", e.getMessage(), e);
        }
    }

    private Route parseBlock(final XmlPullParser parser) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "ilot");
        final String id = parser.getAttributeValue(null, "id");
        final String label = parser.getAttributeValue(null, "label");

        // Expects an empty ilot element: nextTag moves to its END_TAG, so the loop in parseRound
        // resumes after the ilot.
        parser.nextTag();
        return new Route(Integer.valueOf(id), label);
    }

    private Round parseRound(final XmlPullParser parser) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "tournee");
        final String id = parser.getAttributeValue(null, "id");
        final String label = parser.getAttributeValue(null, "label");
        final String status = parser.getAttributeValue(null, "statut");

        final List<Route> ilots = new ArrayList<Route>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            final String name = parser.getName();
            // Starts by looking for the entry tag
            if (name.equals("ilot")) {
                ilots.add(parseBlock(parser));
            } else {
                skipElement(parser);
            }
        }

        // The statut attribute must be present and numeric, like the id.
        return new Round(Integer.valueOf(id), label, ilots, Integer.valueOf(status));
    }

    private void skipElement(final XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // The depth counts open elements from the current start tag. For <a><b/></a> it goes 1, 2,
        // 1, 0 and stops on a's end tag.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    public List<Round> loadActiveRounds() {
        final List<Round> rounds = loadRounds();
        final List<Round> activeRounds = new ArrayList<Round>();
        for (final Round round : rounds) {
            if (round.getStatus() == 1) {
                activeRounds.add(round);
            }
        }
        return activeRounds;
    }

    public List<Round> loadRounds() {
        final List<Round> rounds = new ArrayList<Round>();
        readRounds(rounds);

        sortRounds(rounds);

        return rounds;
    }

    public void saveRounds(final List<Round> rounds) {
        try (FileOutputStream fos = new FileOutputStream(file)) {

            final XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(fos, "UTF-8");
            // The feature makes the serializer indent the output.
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startDocument("UTF-8", null);
            serializer.startTag(null, "tournees");
            for (final Round round : rounds) {
                serializer.startTag(null, "tournee");
                serializer.attribute(null, "id", String.valueOf(round.getId()));
                serializer.attribute(null, "label", round.getName());
                serializer.attribute(null, "statut", String.valueOf(round.getStatus()));
                final List<Route> ilots = round.getRoutes();
                for (final Route ilot : ilots) {
                    serializer.startTag(null, "ilot");
                    serializer.attribute(null, "id", String.valueOf(ilot.getId()));
                    serializer.attribute(null, "label", ilot.getName());
                    serializer.endTag(null, "ilot");
                }
                serializer.endTag(null, "tournee");
            }
            serializer.endTag(null, "tournees");
            // Output is flushed before endDocument. The stream is then closed by
            // try-with-resources.
            serializer.flush();
            serializer.endDocument();
        } catch (final RuntimeException e) {
            Log.e("RemoteRoundManager", e.getMessage(), e);
        } catch (final IOException e) {
            Log.e("RemoteRoundManager", e.getMessage(), e);
        }
    }

    private void sortRounds(final List<Round> rounds) {
        Collections.sort(rounds, new Comparator<Round>() {

            @Override
            public int compare(final Round lhs, final Round rhs) {
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        });
    }

}
