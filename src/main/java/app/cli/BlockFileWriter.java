package app.cli;

import android.content.Context;

import java.io.File;
import java.util.List;

import model.Client;
import model.Route;

/**
 * Reads, checks and writes the client file of a route ("ilot", a block): "<route id>.cli",
 * through XmlCliFile.
 */
public class BlockFileWriter {
    private final Context context;
    private final CliFile cliFile;

    public BlockFileWriter(Context context) {
        this.context = context;
        this.cliFile = new XmlCliFile(context);
    }

    /**
     * Checks a client file: a parse failure or a client (id and address id) found twice.
     */
    public CliParseResult parseFile(File file) {
        return cliFile.check(file);
    }

    /**
     * Loads the route's clients from "<route id>.cli" in dir, then writes the file back with its
     * distribution date on the root, so later reads find it there. Does nothing when the file is
     * missing.
     */
    public void writeRoute(File dir, Route route) {
        File file = new File(dir, route.getId() + ".cli");
        if (file.exists()) {
            String distDate = cliFile.readDistributionDate(file);
            List<Client> clients = cliFile.read(file);
            route.getClients().clear();
            route.getClients().addAll(clients);
            cliFile.write(file, clients, distDate);
        }
    }

    /**
     * Writes the route's clients, as they are now, to "<route id>.cli" in the files dir, keeping
     * the distribution date the file had.
     */
    public void writeRoute(Route route) {
        File file = new File(context.getFilesDir(), route.getId() + ".cli");
        String distDate = file.exists() ? cliFile.readDistributionDate(file) : null;
        cliFile.write(file, route.getClients(), distDate);
    }
}
