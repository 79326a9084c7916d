/*
 * Shows an AlertDialog that lists every positive-quantity order line of a set of clients as a row,
 * under address heading rows, so each line can be marked delivered or not. Two entry points build
 * it: showDeliveryDialog takes a plain client list and reports cancel through DialogCallback,
 * while showClientDialog takes a ClientGroup with an editable note and reports through
 * DeliveryCallback. On OK, any cleared line row sends the flow to showNonDelivery, a
 * non-cancelable list of the missing lines whose OK also ends in finish. finish stamps closing
 * times, writes the clients with ProgressTmpFile and notifies whichever callback the constructor
 * set. Cancelling undoes the DeliveryCount values populateList placed; dialogOpen blocks a second
 * dialog, and rows and total are rebuilt for each one.
 */
package app.delivery3;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import app.core.HabilitationPrefs;
import model.Client;
import model.ClientGroup;
import model.DeliveryCount;
import model.OrderLine;
import model.Round;
import app.ui.ClientDetailsDialog;
import app.util.DateUtils;
import app.util.Messages;

import com.sollafen.roundnavigation.R;

import java.util.ArrayList;
import java.util.List;

public class DeliveryDialog 
	implements ClientDetailsDialog.NoteChangedListener, DeliveryClientAdapter.ChangeListener {
	
	private final Context context;
	private final Round round;
	private DialogCallback callback;
	private final boolean nonPorteur;
	private DeliveryCallback listener;
	private DeliveryClientAdapter adapter;
	private List<DeliveryItem> rows;
	private EditText noteField;
	private int total;
	private boolean dialogOpen;
	private boolean finalized;
	private final boolean editable;
	
	/**
	 * Delivery variant with editable rows. nonPorteur is true for any habilitation other than
	 * "PORTEUR", and both flags go to DeliveryClientAdapter.
	 */
	public DeliveryDialog(Context context, Round round, DeliveryCallback deliveryListener) {
		this.context = context;
		this.round = round;
		listener = deliveryListener;
		editable = true;
		dialogOpen = false;
		String habilitation = HabilitationPrefs.getHabilitation(context);
		nonPorteur = !habilitation.equals("PORTEUR");
	}
	
	/**
	 * Read-only variant: rows are not editable, nonPorteur is forced false, and results go to
	 * DialogCallback instead of DeliveryCallback.
	 */
	public DeliveryDialog(Context context, Round round, DialogCallback callback) {
		this.context = context;
		this.round = round;
		this.callback = callback;
		editable = false;
		dialogOpen = false;
		nonPorteur = false;
	}

	/**
	 * A list row is either a heading (label set, order null) or a line row (client, index into its
	 * order lines, delivered flag).
	 */
	public class DeliveryItem {
		private Client order;
		private int lineIndex;
		private String label;
		private boolean delivered;

		public DeliveryItem(Client order, int lineIndex, boolean delivered) {
			this.order = order;
			this.lineIndex = lineIndex;
			this.delivered = delivered;
		}

		public DeliveryItem(String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}

		public Client getOrder() {
			return order;
		}
		public int getLineIndex() {
			return lineIndex;
		}

		public boolean isDelivered() {
			return delivered;
		}

		public void setDelivered(boolean delivered) {
			this.delivered = delivered;
		}
	}
	/**
	 * Mutable tally of one product name, used by showSummary to add up quantities.
	 */
	private class ProductCount {
		private int quantity;
		private String name;
		public ProductCount(String name, int quantity) {
			this.name = name;
			this.quantity = quantity;
		}
		public int getQuantity() {
			return quantity;
		}

		public String getName() {
			return name;
		}
		public void setQuantity(int quantity) {
			this.quantity = quantity;
		}
	}
	
	/**
	 * Undoes populateList by clearing the DeliveryCount of each positive-quantity line;
	 * zero-quantity lines never received one.
	 */
	private void resetQuantities(List<Client> order) {
		for (Client o : order) {
			for (OrderLine p : o.getOrderLines()) {
				if (p.getQuantity() > 0) {
					p.setDeliveryCount(null);
				}
			}
		}
	}

	/**
	 * Order matters: closing times are set before the clients are written, and callbacks fire only
	 * after the write. finalized comes from the last showClientDialog call.
	 */
	private void finish(List<Client> order) {
		stampTime(order);
		exportList(order);
		if (listener != null)
			listener.onSavedFlag(finalized);
		if (callback != null)
			callback.onSaved();
	}

	/**
	 * A line row is pending once its delivered flag is cleared. Heading rows have a label and never
	 * count.
	 */
	private boolean hasPendingLines() {
		// No early exit; the result is true as soon as one line row, not a heading, has delivered
		// cleared.
		boolean res = false;
		for (DeliveryItem n : rows) {
			if (! n.isDelivered()) {
				if (n.getLabel() == null)
					res = true;
			}
		}
		return res;
	}
	
	private void populateList(ListView list, final List<Client> order) {
		// Reset here because total feeds the dialog title, which is set after this call.
		total = 0;
		String groupName = null;
		for (Client o : order) {
			int i = 0;
			// i counts every line, including zero-quantity ones, so lineIndex indexes getOrderLines()
			// directly. With quantities [0,2], one row is added with lineIndex 1.
			for (OrderLine p : o.getOrderLines()) {
				if (p.getQuantity() > 0)
				{
					String s = o.getAddress().getAddress();
					// A heading is added only when the address differs from the previous line's,
					// so adjacent clients at one address share it; addresses A, A, B, A give
					// headings A, B, A.
					if (groupName == null || ! groupName.equals(s)) {
						groupName = s;
						rows.add(new DeliveryItem(s));
					}
					total++;
					// Every listed line starts with a fresh count equal to its full quantity, and
					// its row starts delivered, so OK with no changes goes straight to finish.
					p.setDeliveryCount(new DeliveryCount(p.getQuantity()));
					rows.add(new DeliveryItem(o, i, true));
				}
				i++;
			}
		}
		adapter = new DeliveryClientAdapter(context, rows, 
				editable, nonPorteur, this);
		list.setAdapter(adapter);
		list
			.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, 
						View view, int pos, long id) {
					// Heading rows ignore long clicks; line rows open the client details on that
					// line, and this dialog hears note changes through onNoteChanged. Returning
					// true consumes the click.
					if (rows.get(pos).getLabel() == null) {
						ClientDetailsDialog dialog = 
							new ClientDetailsDialog(context);
						dialog.setListener(DeliveryDialog.this);
						dialog.show(rows.get(pos).getOrder(), 
								rows.get(pos).getLineIndex());
					}
					return true;
				}
			});
	}

	private void setupNeutralButton(AlertDialog dialog) {
		
		// Must run after show, since the buttons exist only then. Setting the listener on the
		// button itself replaces the builder's null listener, so Summary shows the toast without
		// dismissing the dialog.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showSummary();
					}
				});
		// Summary is shown only with more than two rows; one heading plus one line gives 2 rows,
		// so it stays hidden.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
			.setVisibility(rows.size() > 2 ? View.VISIBLE : View.GONE);
	}
	
	private void stampTime(List<Client> order) {
		for (Client o : order)
			o.setClosingTime(DateUtils.getNowTime());
	}

	/**
	 * Writes the clients, with the closing times just set, through ProgressTmpFile for this round.
	 */
	private void exportList(List<Client> order) {
		new ProgressTmpFile(context, round).writeEntries(order);
	}

	public void showDeliveryDialog(final List<Client> order) {
		if (dialogOpen)
			return;
		dialogOpen = true;
		rows = new ArrayList<DeliveryItem>();
		// create() is used only to get a layout inflater; the dialog actually displayed is the one
		// returned by b.show() further down.
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		AlertDialog ad = b.create();
		View view = ad.getLayoutInflater().inflate(
				R.layout.client_delivery_dialog, null);
		// The note panel is hidden here; only showClientDialog fills and reads the note field.
		view.findViewById(R.id.blocnote_panel)
				.setVisibility(View.GONE);
		b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// With pending lines dialogOpen stays true; it is cleared by the OK of the
				// non-delivery dialog.
				if (hasPendingLines())
					showNonDelivery(order);
				else {
					finish(order);
					dialogOpen = false;
				}
			}
		});
		b
			.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancel and back-press do the same thing: counts are cleared, the
							// caller is told, and the guard is released.
							resetQuantities(order);
							callback.onCancelled();
							dialogOpen = false;
						}
					});

		b.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				resetQuantities(order);
				callback.onCancelled();
				dialogOpen = false;
			}
		});
		// Null listener here; setupNeutralButton attaches the real one after show.
		b.setNeutralButton(R.string.summary_product, null);
		// Must run before the title is set, because it computes total.
		populateList((ListView) view.findViewById(R.id.listview_delivery), order);
		b.setView(view);
		b.setTitle(context.getString(R.string.delivery, total));
		ad = b.show();
		setupNeutralButton(ad);
	}

	/**
	 * display true forces the dialog open even if one is already showing, and is kept as finalized
	 * for onSavedFlag. display false obeys the dialogOpen guard.
	 */
	public void showClientDialog(final ClientGroup group, boolean display, boolean stopped) {
		if (display)
			dialogOpen = true;
		else {
			if (dialogOpen)
				return;
			else
				dialogOpen = true;
		}
		finalized = display;
		rows = new ArrayList<DeliveryItem>();
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		AlertDialog ad = b.create();
		View view = ad.getLayoutInflater().inflate(
				R.layout.client_delivery_dialog, null);
		noteField = ((EditText) view.findViewById(R.id.bloc_note));
		b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The note is written back before the lines are checked, and only when its text
				// differs from the stored one.
				String s = noteField.getText().toString();
				if (! s.equals(group.getNote()))
					group.setNote(s);
				if (hasPendingLines())
					showNonDelivery(group.getClients());
				else {
					finish(group.getClients());
					dialogOpen = false;
				}
			}
		});
		// A finalized or stopped dialog gets no Cancel button and cannot be dismissed with back,
		// so only OK closes it.
		if (finalized|| stopped) 
			b.setCancelable(false);
		else {
			b.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							resetQuantities(group.getClients());
							listener.onCancelled();
							dialogOpen = false;
						}
					});
			b.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					resetQuantities(group.getClients());
					listener.onCancelled();
					dialogOpen = false;
				}
			});
		}
		b.setNeutralButton(R.string.summary_product, null);

		noteField.setText(group.getNote());
		populateList((ListView) view.findViewById(R.id.listview_delivery), group.getClients());
		b.setView(view);
		// An empty group, with no positive-quantity line, gets the R.string.pa title instead of
		// the delivery count.
		b.setTitle((total == 0) ? 
				context.getString(R.string.pa) : 
					context.getString(R.string.delivery, total));

		ad = b.show();
		setupNeutralButton(ad);
		// The listener is told about the group only after the dialog is on screen.
		listener.onClientSelected(group);
	}

	@Override
	public void onNoteChanged() {
		// Redraws the rows after ClientDetailsDialog changes a note.
		adapter.notifyDataSetChanged();
	}

	public interface DeliveryCallback {
		public void onClientSelected(ClientGroup client);
		public void onCancelled();
		public void onSavedFlag(boolean finalized);
	}
	/**
	 * Builds two index-aligned lists for MissingProductAdapter: text (client name, product and
	 * edition) and DeliveryCount, one entry per cleared line row. It cannot be cancelled, so its
	 * OK is the only way to finish and release dialogOpen.
	 */
	protected void showNonDelivery(final List<Client> order) {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		ListView list = new ListView(context);
		List<String> products = new ArrayList<String>();
		List<DeliveryCount> counts = new ArrayList<DeliveryCount>();
		b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish(order);
				dialogOpen = false;
			}
		});
		for (DeliveryItem n : rows) {
			if (! n.isDelivered()) {
				if (n.getLabel() == null) {
					OrderLine p = n.getOrder().getOrderLines().get(
							n.getLineIndex());
					products.add(n.getOrder().getAddress().getName() + "\n"
							+ p.getProductName() + " " + p.getEditionLabel());
					counts.add(p.getDeliveryCount());
				}
			}
		}
		list.setAdapter(new MissingProductAdapter(context, products, counts));
		b.setView(list);
		b.setTitle(R.string.non_delivery);
		b.setCancelable(false);
		b.show();
	}

	private void showSummary() {
		int total;
		List<ProductCount> names = new ArrayList<ProductCount>();
		for (DeliveryItem n : rows) {
			// Only rows still flagged as delivered go to the summary; cleared ones go to
			// showNonDelivery. Equal name+detail are summed, e.g. 2 and 3 "Bread" give "5 Bread".
			if (n.isDelivered()
				&& n.getLabel() == null) {
				OrderLine p = n.getOrder().getOrderLines().get(
						n.getLineIndex());
				// Unlike populateList, product and edition are joined only when the edition label
				// is non-empty, so "Bread" and "Bread " do not become separate entries.
				if (p.getQuantity() > 0) {
					String name = p.getProductName();
					if (p.getEditionLabel().length() > 0)
						name += " " + p.getEditionLabel();
					boolean found = false;
					// Names in the list are unique, so at most one pair matches even without a
					// break.
					for (ProductCount pair : names) {
						if (name.equals(pair.getName())) {
							total = pair.getQuantity();
							pair.setQuantity(total + p.getQuantity());
							found = true;
						}
					}
					if (! found)
						names.add(new ProductCount(name, p.getQuantity()));
				}
			}
		}
		// One "quantity name" line per product; the trailing newline is cut off, and an empty
		// summary shows R.string.no_product instead, as a left-aligned toast.
		String s = "";
		for (ProductCount pair: names) {
			total = pair.getQuantity();
			s += (total + " " + pair.getName() + "\n");
		}
		Messages.showToast(( s.length() >0 ) ? s.substring(0, s.length()-1) : 
			context.getString(R.string.no_product),
				(LayoutInflater) context.getSystemService(
						Context.LAYOUT_INFLATER_SERVICE), context, Gravity.LEFT);
	}

	public interface DialogCallback {
		public void onSaved();
		public void onCancelled();
	}
}
