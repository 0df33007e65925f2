/*
 * Persists one revenue-recognition row for a bill-to and period. Each row holds an opening
 * balance, the amounts added during the period (new orders and new order events), the amounts
 * taken out (billed and decommissioned) and a closing balance derived from them. Each row links to
 * the row of an earlier period, forming a chain that the named queries walk by bill-to, ordered on
 * period. The add methods accumulate totals without touching closing, so setClosing() has to run
 * after them for closing to reflect those totals.
 */
package org.cyberix.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;

import org.cyberix.model.billing.BillingAccount;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/**
 * Ids come from the ing_recognize_revenue_seq sequence through the ID_GENERATOR generator, which
 * the id field refers to by name.
 */
@Entity
@Table(name = "ing_recognize_revenue", indexes = {
	    @Index(name = "idx_ing_recognize_revenue_period", columnList = "period"),
	    @Index(name = "CT_UniqueConstraint_ing_reco_revenue_period_bill_to", columnList = "bill_to")
	})
@GenericGenerator(
	    name = "ID_GENERATOR",
	    strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator",
	    parameters = {
	        @Parameter(name = "sequence_name", value = "ing_recognize_revenue_seq")
	    }
	)
@NamedQueries({
	// Queries ordered by period desc return the latest row first, so their first result is the one
	// wanted. The previous-period query keeps only periods strictly before the given one, so its
	// first result is the period just before it.
	@NamedQuery(name = "RecognizeRevenue.getLastRecognizeRevenueByBillTo", 
			query = "SELECT rr FROM RecognizeRevenue rr where rr.billTo = :billTo order by rr.period desc"), 
	@NamedQuery(name = "RecognizeRevenue.getPreviousRecognizeRevenueByBillToAndPeriod", 
			query = "SELECT rr FROM RecognizeRevenue rr where rr.billTo = :billTo and rr.period < :period order by rr.period desc"), 
	
	@NamedQuery(name = "RecognizeRevenue.getRecognizeRevenueById", 
			query = "SELECT rr FROM RecognizeRevenue rr where rr.id = :recognizeRevenueId"), 
	
	@NamedQuery(name = "RecognizeRevenue.getRecognizeRevenueByBillToAndPeriod", 
			query = "select rr from RecognizeRevenue rr where rr.billTo = :billTo and rr.period = :period"), 
	
	@NamedQuery(name = "RecognizeRevenue.getAllRecognizeRevenueByBillTo", 
			query = "SELECT rr FROM RecognizeRevenue rr where rr.billTo = :billTo order by rr.period")})
public class RecognizeRevenue extends AuditableEntity implements IEntity {
	
	
	// Property access makes the provider read and write id through getId and setId rather than the
	// field, and setId carries @JsonProperty so JSON input can set it too.
	@Id
    @GeneratedValue(generator = "ID_GENERATOR", strategy = GenerationType.AUTO)
    @Column(name = "id")
    @Access(AccessType.PROPERTY)
    @JsonProperty
    protected Long id;

	// Stored as a full timestamp, so the by-bill-to-and-period query matches only rows whose time
	// part is equal as well.
	@NotNull
    @Temporal(TemporalType.TIMESTAMP)
	@Column(name = "period")
    private Date period;
	
	@NotNull
	@Column(name = "bill_to")
    private String billTo;
	
	@NotNull
	@Column(name = "opening")
    private Double opening;
	
	@NotNull
	@Column(name = "new_order")
    private Double newOrder;
	
	@NotNull
	@Column(name = "new_order_event")
    private Double newOrderEvent;
	
	@NotNull
	@Column(name = "decommissioned")
    private Double decommissioned;
	
	@NotNull
	@Column(name = "billed")
    private Double billed;
	
	@NotNull
	@Column(name = "closing")
    private Double closing;
	
	// CascadeType.ALL makes persisting or removing this row do the same to its previous period
	// and, through that row, further back. With orphanRemoval, replacing or clearing the link
	// deletes the old previous row. Eager fetch on every row loads the whole earlier chain with
	// each one.
	@OneToOne(fetch = FetchType.EAGER, orphanRemoval = true, cascade = CascadeType.ALL)
    @JoinColumn(name = "previous_period_id")
	private RecognizeRevenue previousPeriod;

	// The bill-to's billing account, joined by RecognizeRevenueService's export SQL.
	@ManyToOne
	@JoinColumn(name = "billing_account_id")
	private BillingAccount billingAccount;

	// The invoices already added to billed, so that an invoice is recognized once.
	@ElementCollection
	@CollectionTable(name = "ing_recognize_revenue_invoice", joinColumns = @JoinColumn(name = "recognize_revenue_id"))
	@Column(name = "invoice_id")
	private Set<Long> invoiceIds = new HashSet<>();

	// Returns false whatever id holds.
	public boolean isTransient() {
		return false;
	}
	
	
	@Override
	public String toString() {
		// Prints only the previous period's id, so the output does not recurse down the chain of
		// earlier periods.
		return "RecognizeRevenue{" +
				"id=" + id +
				", period=" + period +
				", billTo=" + billTo +
				", opening=" + opening +
				", newOrder=" + newOrder +
				", newOrderEvent=" + newOrderEvent +
				", decommissioned=" + decommissioned +
				", billed=" + billed +
				", closing=" + closing +
				", previousPeriodId=" + (previousPeriod==null?null:previousPeriod.getId()) +
				'}';
	}


	// Stores closing exactly as given without deriving it; invoiceIds starts empty and
	// billingAccount null.
	public RecognizeRevenue(Date period, String billTo, Double opening, Double newOrder, Double newOrderEvent,
			Double decommissioned, Double billed, Double closing, RecognizeRevenue previousPeriod) {
		super();
		this.period = period;
		this.billTo = billTo;
		this.opening = opening;
		this.newOrder = newOrder;
		this.newOrderEvent = newOrderEvent;
		this.decommissioned = decommissioned;
		this.billed = billed;
		this.closing = closing;
		this.previousPeriod = previousPeriod;
	}
	// closing = opening + new orders + new order events - billed - decommissioned; 0 when there is no opening
	public void setClosing() {
		// Whenever opening is set, newOrder, newOrderEvent, billed and decommissioned must be
		// non-null, as unboxing a null throws NullPointerException. Example: opening 100, new
		// orders 50, events 10, billed 30, decommissioned 20 gives 100 + 50 + 10 - 30 - 20 = 110.
		this.closing = this.opening==null?0:this.opening + this.newOrder + newOrderEvent - this.getBilled() - this.getDecommissioned();
	}
	public void addNewOrder(Double newOrder) {
		// A null total counts as 0, so a first call with 25 sets 25 and a second with 5 makes 30.
		// A null argument throws on unboxing.
		this.newOrder = (this.newOrder==null?0:this.newOrder) + newOrder;
	}
	public void addBilled(Double billed) {
		// Same accumulation as addNewOrder, applied to billed; closing stays unchanged until
		// setClosing() runs.
		this.billed = (this.billed==null?0:this.billed) + billed;
	}
	public void addDecommissioned(Double decommissioned) {
		// Same accumulation as addNewOrder, applied to decommissioned.
		this.decommissioned = (this.decommissioned==null?0:this.decommissioned) + decommissioned;
	}
	
	// No-argument constructor for the persistence provider; all amounts start null, so
	// setClosing() gives 0 until opening is set.
	public RecognizeRevenue() {
	}
	

	@Override
	public Long getId() {
		return id;
	}
	@NotNull
    public Date getPeriod() {
		return period;
	}
	@NotNull
	public String getBillTo() {
		return billTo;
	}
	@NotNull
	public Double getOpening() {
		return opening;
	}
	@NotNull
	public Double getNewOrder() {
		return newOrder;
	}
	@NotNull
	public Double getNewOrderEvent() {
		return newOrderEvent;
	}
	@NotNull
	public Double getDecommissioned() {
		return decommissioned;
	}
	@NotNull
	public Double getBilled() {
		return billed;
	}
	@NotNull
	public Double getClosing() {
		return closing;
	}
	
	public RecognizeRevenue getPreviousPeriod() {
		return previousPeriod;
	}
	@JsonProperty
	public void setId(Long id) {
		this.id = id;
	}
	public void setPeriod(@NotNull Date period) {
		this.period = period;
	}
	public void setBillTo(@NotNull String billTo) {
		this.billTo = billTo;
	}
	public void setOpening(@NotNull Double opening) {
		this.opening = opening;
	}
	public void setNewOrder(@NotNull Double newOrder) {
		this.newOrder = newOrder;
	}
	public void setNewOrderEvent(@NotNull Double newOrderEvent) {
		this.newOrderEvent = newOrderEvent;
	}
	public void setDecommissioned(@NotNull Double decommissioned) {
		this.decommissioned = decommissioned;
	}
	public void setBilled(@NotNull Double billed) {
		this.billed = billed;
	}
	public void setClosing(@NotNull Double closing) {
		this.closing = closing;
	}
	public void setPreviousPeriod(RecognizeRevenue previousPeriod) {
		this.previousPeriod = previousPeriod;
	}
	public BillingAccount getBillingAccount() {
		return billingAccount;
	}
	public void setBillingAccount(BillingAccount billingAccount) {
		this.billingAccount = billingAccount;
	}
	// Returns the live set, not a copy, so callers record a recognized invoice by adding to it
	// directly.
	public Set<Long> getInvoiceIds() {
		return invoiceIds;
	}

	// Compares every persisted column plus previousPeriod, whose own equals compares its previous
	// period in turn, so the comparison walks both chains. billingAccount and invoiceIds are not
	// compared.
	@Override
	public boolean equals(Object o) {
    	if (o == this) return true;
    	if (!(o instanceof RecognizeRevenue)) return false;
   		final RecognizeRevenue other = (RecognizeRevenue) o;
    	// Asking the other object lets a subclass that overrides canEqual decline equality in both
    	// directions.
    	if (!other.canEqual(this)) return false;
    	if (!super.equals(o)) return false;
    	final Object this$id = this.getId();
		final Object other$id = other.getId();
		// Two rows whose ids are both null pass this check and are then told apart only by their
		// remaining fields.
		if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
    	final Object this$opening = this.getOpening();
		final Object other$opening = other.getOpening();
		if (this$opening == null ? other$opening != null : !this$opening.equals(other$opening)) return false;
    	final Object this$newOrder = this.getNewOrder();
		final Object other$newOrder = other.getNewOrder();
		if (this$newOrder == null ? other$newOrder != null : !this$newOrder.equals(other$newOrder)) return false;
    	final Object this$newOrderEvent = this.getNewOrderEvent();
		final Object other$newOrderEvent = other.getNewOrderEvent();
		if (this$newOrderEvent == null ? other$newOrderEvent != null : !this$newOrderEvent.equals(other$newOrderEvent)) return false;
    	final Object this$decommissioned = this.getDecommissioned();
		final Object other$decommissioned = other.getDecommissioned();
		if (this$decommissioned == null ? other$decommissioned != null : !this$decommissioned.equals(other$decommissioned)) return false;
    	final Object this$billed = this.getBilled();
		final Object other$billed = other.getBilled();
		if (this$billed == null ? other$billed != null : !this$billed.equals(other$billed)) return false;
    	final Object this$closing = this.getClosing();
		final Object other$closing = other.getClosing();
		if (this$closing == null ? other$closing != null : !this$closing.equals(other$closing)) return false;
    	final Object this$period = this.getPeriod();
		final Object other$period = other.getPeriod();
		if (this$period == null ? other$period != null : !this$period.equals(other$period)) return false;
    	final Object this$billTo = this.getBillTo();
		final Object other$billTo = other.getBillTo();
		if (this$billTo == null ? other$billTo != null : !this$billTo.equals(other$billTo)) return false;
    	final Object this$previousPeriod = this.getPreviousPeriod();
		final Object other$previousPeriod = other.getPreviousPeriod();
		if (this$previousPeriod == null ? other$previousPeriod != null : !this$previousPeriod.equals(other$previousPeriod)) return false;
    	return true;
	}
	protected boolean canEqual(final Object other) {
		return other instanceof RecognizeRevenue;
	}
	// Mixes in the same fields as equals, so equal rows hash equally. Hashing also recurses
	// through previousPeriod, touching every earlier period in the chain.
	@Override
	public int hashCode() {
		final int PRIME = 59;
		int result = super.hashCode();
		final Object $id = this.getId();
		// A null field contributes a fixed constant instead of a hash, so rows with nulls still
		// hash without throwing.
		result = result * PRIME + ($id == null ? 43 : $id.hashCode());
		final Object $opening = this.getOpening();
		result = result * PRIME + ($opening == null ? 43 : $opening.hashCode());
		final Object $newOrder = this.getNewOrder();
		result = result * PRIME + ($newOrder == null ? 43 : $newOrder.hashCode());
		final Object $newOrderEvent = this.getNewOrderEvent();
		result = result * PRIME + ($newOrderEvent == null ? 43 : $newOrderEvent.hashCode());
		final Object $decommissioned = this.getDecommissioned();
		result = result * PRIME + ($decommissioned == null ? 43 : $decommissioned.hashCode());
		final Object $billed = this.getBilled();
		result = result * PRIME + ($billed == null ? 43 : $billed.hashCode());
		final Object $closing = this.getClosing();
		result = result * PRIME + ($closing == null ? 43 : $closing.hashCode());
		final Object $period = this.getPeriod();
		result = result * PRIME + ($period == null ? 43 : $period.hashCode());
		final Object $billTo = this.getBillTo();
		result = result * PRIME + ($billTo == null ? 43 : $billTo.hashCode());
		final Object $previousPeriod = this.getPreviousPeriod();
        result = result * PRIME + ($previousPeriod==null?43:$previousPeriod.hashCode());
        return result;
    }
	
		
}
