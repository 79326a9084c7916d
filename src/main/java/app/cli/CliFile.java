package app.cli;

import java.io.File;
import java.util.List;

import model.Client;

/**
 * Reads, checks and writes a route's client file (.cli).
 */
public interface CliFile {

    void write(File file, List<Client> clients, String distDate);

    CliParseResult check(File file);

    List<Client> read(File file);

    String readDistributionDate(File file);
}
