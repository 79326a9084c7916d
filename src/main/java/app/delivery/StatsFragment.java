/*
 * Fills the statistics screen for a Round from a RoundTotals computation and offers two actions:
 * listing the tracks that have no points, and exporting ordered quantities as a CSV file shared
 * through the Android send chooser. updateStats needs the fragment attached, since it finds every
 * view through the activity, and it records whether any flagged clients were counted for
 * getHasClientsToServe.
 */
package app.delivery;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.FileProvider;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.core.RoundTotals;

import app.ui.StatsAdapter;

import app.util.DateUtils;
import app.util.FileUtils;

import com.sollafen.roundnavigation.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import model.Client;
import model.ClientRef;
import model.OrderLine;
import model.Round;
import model.Route;
import model.Track;

public class StatsFragment extends Fragment {
    /**
     * Set by updateStats from the flagged count; false until updateStats first runs.
     */
    private boolean hasClientsToServe;


    /**
     * Shows a dialog listing each track without points as a route number starting at 1 and a track
     * number. The track number is one more than the count of positioned tracks before it: for
     * tracks [positioned, empty, positioned, empty] the entries get 2 and 3.
     */
    private void showUnpositionedClients(final Round round) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        ListView list = new ListView(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        ViewGroup header = (ViewGroup) inflater.inflate(R.layout.stats_list_item, list, false);
        ((TextView) header.findViewById(R.id.item_nb)).setText(R.string.track_index);
        // The header row reuses the item layout as column titles and cannot be selected.
        list.addHeaderView(header, null, false);



        List<ClientRef> clients = new ArrayList<ClientRef>();
        {
            int routeNumber = 0;
            for (Route route : round.getRoutes()) {
                ++routeNumber;
                int trackNumber = 1;
                for (Track track : route.getTracks()) {
                    if (track.getLocations().size() > 0) {
                        ++trackNumber;
                    } else {
                        clients.add(new ClientRef(routeNumber, trackNumber));
                    }
                }
            }
        }

        list.setAdapter(new StatsAdapter(getActivity(), clients));
        list.setFastScrollEnabled(true);


        builder.setView(list);

        builder.setTitle(R.string.stats_editor_non_positionned_client);
        builder.setPositiveButton(android.R.string.ok, null);


        builder.show();


    }


    /**
     * Writes one CSV row for each order line with a positive quantity, walking routes, tracks,
     * clients and order lines in order, into the Download folder of the app's external files
     * directory, named from the sanitized round name and the compact date and overwriting a file
     * of that name. The file is then offered to other apps through a FileProvider URI with read
     * permission granted.
     */
    protected void exportDeliveryCsv(Round round) {
        File csv = null;
        try {
            PreferenceManager.getDefaultSharedPreferences(getActivity());
            File downloadDir = new File(getActivity().getExternalFilesDir(null), "Download/");
            // The result of mkdirs is not checked; if the folder is missing the FileWriter throws
            // and the IOException branch returns before sharing.
            downloadDir.mkdirs();
            csv = new File(downloadDir,
                    FileUtils.sanitizeFileName(round.getName()) +
                            "_" +
                            DateUtils.getCurrentDateCompact(getActivity()) + ".csv");
            BufferedWriter out = new BufferedWriter(new FileWriter(csv, false));
            for (Route route : round.getRoutes()) {
                for (Track track : route.getTracks()) {
                    for (Client client : track.getGroup().getClients()) {
                        for (OrderLine orderLine : client.getOrderLines()) {
                            if (orderLine.getQuantity() > 0) {
                                // Fields are separated by semicolons and each one is wrapped in
                                // double quotes, a quote inside doubled. Product name and
                                // description share one field.
                                out.write("\"" + client.getAddress().getName().replace("\"", "\"\"") + "\";" +
                                        "\"" + client.getAddress().getAddress().replace("\"", "\"\"") + "\";" +
                                        "\"" + (orderLine.getProductName() + " " + orderLine.getEditionLabel()).replace("\"", "\"\"") + "\";" +
                                        "\"" + orderLine.getQuantity() + "\"");
                                out.write("\n");
                            }
                        }
                    }
                }
            }
            out.close();
        } catch (IOException e) {
            // On a write failure the error is logged and nothing is shared.
            Log.e("", e.getMessage(), e);
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/csv");
        // getUriForFile turns the file into a content URI under the given authority, so the
        // receiving app reads it through that URI rather than a file path.
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), "com.sollafen.roundnavigation.provider", csv));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, "export"));
    }

    /**
     * Refreshes every statistic view from a fresh RoundTotals and points both action buttons at
     * this round.
     */
    public void updateStats(final Round round) {
        RoundTotals totals = new RoundTotals(round);
        totals.compute();

        ((TextView) getActivity().findViewById(R.id.stats_delivery_day)).
                setText(
                        DateUtils.getWeekDayName(getActivity()) + " " +
                                DateUtils.getCurrentDate(getActivity()));

        TextView degradedGpsMode = (TextView) getActivity().findViewById(
                R.id.stats_degraded_mode);
        degradedGpsMode.setText(round.isDegradedMode() ? R.string.yes : R.string.no);
        if (round.isDegradedMode()) {
            degradedGpsMode.setTextColor(
                    getActivity().getResources().getColor(R.color.orange));
        }

        TextView products = (TextView) getActivity().findViewById(
                R.id.stats_products_to_serve);
        String productsText = "";
        // One line per tally as name, text and count; the trailing newline is cut and double
        // spaces collapsed, so an empty text gives "name count" rather than "name  count".
        for (RoundTotals.Tally tally : totals.getTallies()) {
            productsText += tally.getName() + " " +
                    tally.getText() + " " +
                    tally.getCount() + "\n";
        }
        if (productsText.length() > 0) productsText = productsText.substring(0, productsText.length() - 1);
        products.setText(productsText.replaceAll("  ", " "));

        ((TextView) getActivity().findViewById(
                R.id.stats_clients_to_serve_count)).
                setText(Integer.toString(totals.getFlaggedCount()));
        hasClientsToServe = totals.getFlaggedCount() > 0;

        // The total count is shown as the positioned figure and the pending count as the
        // unpositioned one; both percentages stay 0 when the sum is zero.
        int nbOfPositionedClients = totals.getTotalCount();
        int nbOfUnpositionedClients = totals.getPendingCount();
        int totalClients = nbOfPositionedClients + nbOfUnpositionedClients;
        float pcPositionned = 0;
        float pcUnpositionned = 0;
        if (totalClients > 0) {
            pcPositionned = 1f * nbOfPositionedClients / totalClients;
            pcUnpositionned = 1 - pcPositionned;
        }

        // At most one decimal is shown: 2 of 3 positioned gives 66.7% and 33.3%, 1 of 4 gives 25%
        // and 75%.
        DecimalFormat df = new DecimalFormat("#.#");
        Button positionnedClient = (Button) getActivity().findViewById(R.id.stats_editor_positionned_client);
        positionnedClient.setText(Integer.toString(nbOfPositionedClients) +
                " (" + df.format(pcPositionned * 100) + "%)");
        // The positioned figure is display only, while the unpositioned button is enabled just
        // when there is something to list.
        positionnedClient.setEnabled(false);
        positionnedClient.setTextColor(Color.WHITE);
        Button nonPositionnedClient = (Button) getActivity().findViewById(R.id.stats_editor_non_positionned_client);
        nonPositionnedClient.setText(Integer.toString(nbOfUnpositionedClients) +
                " (" + df.format(pcUnpositionned * 100) + "%)");
        nonPositionnedClient.setEnabled(nbOfUnpositionedClients > 0);
        nonPositionnedClient.setTextColor(Color.WHITE);
        nonPositionnedClient.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showUnpositionedClients(round);
            }
        });
        Button listeLivraisonButton = (Button) getActivity().findViewById(R.id.generate_distribution_list);
        listeLivraisonButton.setText("Export liste");
        listeLivraisonButton.setTextColor(Color.WHITE);
        listeLivraisonButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                exportDeliveryCsv(round);
            }
        });
    }

    public boolean getHasClientsToServe() {
        return hasClientsToServe;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }
        return inflater.inflate(R.layout.fragment_stats_summary, container, false);

    }


}
