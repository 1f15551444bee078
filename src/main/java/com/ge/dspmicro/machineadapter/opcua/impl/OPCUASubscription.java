/*
 * Delivers OPC UA node values to gateway listeners in one of two modes chosen at construction. In
 * Subscribe mode, start registers a client Subscription with one monitored Value item per node,
 * and server-pushed data arrives in onNotificationData, which finds each item by client handle and
 * passes the batch to notifySubscribers. In Pull mode, start schedules DataPullThread at a fixed
 * rate to read every node through the adapter. Values become PDataValue objects through the
 * adapter and may be restamped with an OPC UA source or server timestamp. Adding the first
 * listener starts the subscription and removing the last one stops it, while the shared state
 * field gates the pull task and onDelete.
 */
package com.ge.dspmicro.machineadapter.opcua.impl;

import com.ge.dspmicro.machineadapter.opcua.impl.config.OPCUASubscriptionConfig;
import com.ge.dspmicro.machineadapter.opcua.impl.config.OPCUASubscriptionConfig.PatternType;
import com.ge.dspmicro.machineadapter.opcua.impl.config.OPCUASubscriptionConfig.TimestampOrigin;
import com.ge.dspmicro.machineadapter.opcua.impl.util.Messages;
import com.ge.dspmicro.machinegateway.api.adapter.DataSubscriptionState;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscription;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscriptionListener;
import com.ge.dspmicro.machinegateway.types.PDataNode;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.machinegateway.types.PTimestamp;
import com.prosysopc.ua.MonitoredItemBase;
import com.prosysopc.ua.ServiceException;
import com.prosysopc.ua.StatusException;
import com.prosysopc.ua.client.MonitoredDataItem;
import com.prosysopc.ua.client.MonitoredEventItem;
import com.prosysopc.ua.client.Subscription;
import com.prosysopc.ua.client.SubscriptionNotificationListener;
import com.prosysopc.ua.client.UaClient;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.opcfoundation.ua.builtintypes.DataValue;
import org.opcfoundation.ua.builtintypes.DateTime;
import org.opcfoundation.ua.builtintypes.DiagnosticInfo;
import org.opcfoundation.ua.builtintypes.ExtensionObject;
import org.opcfoundation.ua.builtintypes.NodeId;
import org.opcfoundation.ua.builtintypes.StatusCode;
import org.opcfoundation.ua.builtintypes.UnsignedInteger;
import org.opcfoundation.ua.builtintypes.Variant;
import org.opcfoundation.ua.core.Attributes;
import org.opcfoundation.ua.core.DataChangeFilter;
import org.opcfoundation.ua.core.DataChangeNotification;
import org.opcfoundation.ua.core.MonitoredItemNotification;
import org.opcfoundation.ua.core.MonitoringMode;
import org.opcfoundation.ua.core.NotificationData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves both as the gateway-facing data subscription and as the notification listener that the
 * OPC UA Subscription it creates calls back.
 */
public class OPCUASubscription implements IDataSubscription,
		SubscriptionNotificationListener {

	/**
	 * Generated once per instance; also the fallback name and the id passed to listeners on
	 * deletion.
	 */
	private UUID id;
	private String name;
	// Keeping the old configuration for backwards compatibility
	@Deprecated
	private int updateInterval;
	// This configuration is using multiples of one millisecond
	private long updateIntervalMillis;
	/**
	 * Keyed by the gateway UUID of a node, not its server NodeId; only the second constructor
	 * replaces this empty default.
	 */
	private Map<UUID, DataChangeFilter> nodeFilterMap = new HashMap<UUID, DataChangeFilter>();
	private OPCUAMachineAdapterImpl machineAdapter;
	/**
	 * The constructor stores the caller's list itself rather than a copy.
	 */
	private List<OPCUADataNode> opcUaDataNodes = new ArrayList<OPCUADataNode>();
	/**
	 * A copy-on-write list lets notification and pull threads iterate while listeners are added or
	 * removed under the object lock.
	 */
	private List<IDataSubscriptionListener> subscribers = new CopyOnWriteArrayList<IDataSubscriptionListener>();
	/**
	 * Filled only by a Subscribe-mode start; notifySubscribers uses it to turn server NodeIds back
	 * into gateway UUIDs.
	 */
	private Map<NodeId, UUID> nodeIdtoUUID = new HashMap<NodeId, UUID>();
	/**
	 * A new single-thread executor is created by each Pull-mode start.
	 */
	private ScheduledExecutorService scheduledPullThread;
	private PatternType patternType = OPCUASubscriptionConfig.PatternType.Subscribe;
	private TimestampOrigin timestampOrigin = OPCUASubscriptionConfig.TimestampOrigin.Adapter;

	/**
	 * The low-level OPC UA Subscription created by this class.
	 */
	protected Subscription opcUaClientSubscription;
	/**
	 * Goes to Started in start and to Stopped in stop; DataPullThread reads it from its executor
	 * thread on every tick.
	 */
	DataSubscriptionState state = DataSubscriptionState.NotStarted;
	
	/** default logger */
	protected final static Logger _logger = LoggerFactory.getLogger(OPCUAMachineAdapterImpl.class);


	public OPCUASubscription(OPCUAMachineAdapterImpl machineAdapter,
			String name, long interval, List<OPCUADataNode> nodes, PatternType patternType) {

		// Every start, stop and conversion path dereferences the adapter, so a null one is
		// rejected up front.
		if (machineAdapter == null) {
			throw new IllegalArgumentException();
		}

		this.machineAdapter = machineAdapter;
		this.id = UUID.randomUUID();
		// With a null name the subscription is named by its random id string.
		if (name == null) {
			this.name = id.toString();
		} else {
			this.name = name;
		}
		this.updateIntervalMillis = interval;
		this.opcUaDataNodes = nodes;
		this.patternType = patternType;
	}
	
	public OPCUASubscription(OPCUAMachineAdapterImpl machineAdapter,
			String name, int interval, List<OPCUADataNode> nodes, Map<UUID, DataChangeFilter> nodeFilterMap) {
		// The int interval widens to long milliseconds, and this constructor always uses the
		// Subscribe pattern.
		this(machineAdapter, name, interval, nodes, PatternType.Subscribe);
		// Replaces the default empty map, so the filter lookups in start read the caller's map.
		this.nodeFilterMap = nodeFilterMap;
	}

	@Override
	public UUID getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Deprecated
	public int getUpdateInterval() {
		return updateInterval;
	}
	
	/**
	 * Get the update interval in milliseconds
	 * @return interval, in mulitples of at least one millisecond
	 */
	public long getUpdateIntervalMillis() {
		return updateIntervalMillis;
	}

	@Override
	public List<PDataNode> getSubscriptionNodes() {
		// A new list is returned so callers cannot change the node list, though the node objects
		// are shared.
		return new ArrayList<PDataNode>(this.opcUaDataNodes);
	}

	// XXX XXX the parameter MonitoredDataItem should be refactored into a type
	// for our Adapter implementation that is not bonded to the underlying OPC
	// UA SDK.
	protected void notifySubscribers(List<MonitoredDataItem> changedItems)  {

		// One PDataValue per changed item, all delivered to listeners as a single batch.
		List<PDataValue> pValues = new ArrayList<PDataValue>();

		for (MonitoredDataItem dataItem : changedItems) {
			// TODO XXX do not bond our API to OPC UA (need to revisit loggers
			// and change)
			NodeId nodeId = dataItem.getNodeId();
			
			// Mapping recorded in start; the UUID is what the adapter attaches to the converted
			// value.
			UUID uuid = nodeIdtoUUID.get(nodeId);
			
			DataValue opcuaDataValue = dataItem.getValue();
			PDataValue pDataValue = machineAdapter.toPDataValue(uuid, opcuaDataValue);
			
			// With the Adapter origin the timestamp set by toPDataValue stays; Source or Server
			// origin replaces it with the OPC UA timestamp.
			if (this.timestampOrigin != TimestampOrigin.Adapter) {
				overwriteDefaultTimestamp(opcuaDataValue, pDataValue);
			}
			
			pValues.add(pDataValue);

			// The guard skips building message strings when debug logging is off.
			if (_logger.isDebugEnabled()) {				
				// TODO XXX do not bond our API to OPC UA (need to revisit
				// loggers and change)
				_logger.debug(Messages
						.getString("OPCUASubscription.data_received", //$NON-NLS-1$
								dataItem.getNodeId().toString(),
								dataItem.getValue().toString()));
				_logger.debug(Messages
						.getString("OPCUASubscription.pdatavalue", //$NON-NLS-1$
								pDataValue.toString()));
			}
		}

		// Every listener receives the same list instance.
		for (IDataSubscriptionListener listener : subscribers) {
			listener.onDataUpdate(machineAdapter, pValues);
		}

	}

	/**
	 * Initializes the opcUaSubscription and adds the dataItems that define the
	 * subscription (ie list of nodes and the interval from which the should be
	 * reported).
	 */
	public void start() throws ServiceException, StatusException {
		// Each node becomes one monitored item on the Value attribute in Reporting mode, published
		// every updateIntervalMillis.
		if (patternType == OPCUASubscriptionConfig.PatternType.Subscribe) {
			opcUaClientSubscription = new Subscription();
			opcUaClientSubscription.setPublishingInterval(getUpdateIntervalMillis());
	
			for (OPCUADataNode node : opcUaDataNodes) {

				MonitoredDataItem monitoredItem = new MonitoredDataItem(node.getServerNodeId(), Attributes.Value, MonitoringMode.Reporting);
				// Nodes without an entry for their UUID keep the monitored item's default data
				// change behaviour.
				if(nodeFilterMap.get(node.getNodeId())!=null) {
					monitoredItem.setDataChangeFilter(nodeFilterMap.get(node.getNodeId()));
				}
				
				nodeIdtoUUID.put(node.getServerNodeId(), node.getNodeId());
				opcUaClientSubscription.addItem(monitoredItem);
			}
			// This object registers itself, so the library calls onNotificationData for this
			// subscription's data.
			opcUaClientSubscription.addNotificationListener(this);
			
			UaClient opcUaClient = machineAdapter.getOpcUaClient().getUaClient();
			// The subscription is added to the client only when the client lacks one with this
			// subscription id.
			if (!opcUaClient.hasSubscription(opcUaClientSubscription.getSubscriptionId())) {
				opcUaClient.addSubscription(opcUaClientSubscription);
			}
			
			opcUaClientSubscription.beginUpdate();
			// State becomes Started only after every call above succeeds; an exception leaves it
			// unchanged, so a later new listener triggers another start.
			this.state = DataSubscriptionState.Started;
		} else if (this.patternType == PatternType.Pull) {
			// State is set before scheduling so the first run, at zero delay, passes its state
			// check.
			this.state = DataSubscriptionState.Started;

			this.scheduledPullThread = Executors.newSingleThreadScheduledExecutor();
	
			// Runs at once and then every updateIntervalMillis; for 1000 the reads happen at about
			// 0, 1000 and 2000 ms. A period of zero or less makes scheduleAtFixedRate throw
			// IllegalArgumentException.
			this.scheduledPullThread.scheduleAtFixedRate(new DataPullThread(machineAdapter, this), 
					0, this.getUpdateIntervalMillis(), TimeUnit.MILLISECONDS);
		}
	}

	public void stop() throws ServiceException {
		if (patternType == OPCUASubscriptionConfig.PatternType.Subscribe) {
			// The null check covers stop being called before any Subscribe-mode start.
			if (opcUaClientSubscription != null) {
				opcUaClientSubscription.removeNotificationListener(this);
				opcUaClientSubscription.endUpdate();
				machineAdapter.getOpcUaClient().getUaClient().removeSubscription(opcUaClientSubscription);
			}
		} else if (patternType == OPCUASubscriptionConfig.PatternType.Pull) {
			if (this.scheduledPullThread != null) {
				// shutdownNow cancels future runs and interrupts a read in progress.
				this.scheduledPullThread.shutdownNow();
			}
		}
		
		// Set whatever the pattern, even when nothing had been started.
		state = DataSubscriptionState.Stopped;
	}

	/*
	 * Called by the machineAdapter when subscription is destroyed
	 */
    public void onDelete() throws ServiceException {
    	// Stops only a running subscription, so one already stopped by its last listener is not
    	// torn down again.
    	if (state == DataSubscriptionState.Started) {
    		this.stop();
    	}

    	// Listeners learn of deletion by this subscription's id.
    	for (IDataSubscriptionListener subscriber : this.subscribers) {
    		subscriber.onSubscriptionDelete(machineAdapter, id);
    	}
    	
		UaClient opcUaClient = machineAdapter.getOpcUaClient().getUaClient();
		opcUaClient.removeSubscription(this.opcUaClientSubscription);
    }

	public DataSubscriptionState getState() {
		return state;
	}

	/**
	 * Synchronized with removal so the contains check, the add and the start decision form one
	 * step.
	 */
	synchronized public void addDataSubscriptionListener(IDataSubscriptionListener subscriber) {
		if (!subscribers.contains(subscriber)) {
			subscribers.add(subscriber);
			// Starts on the first listener, or again after the last listener had stopped it.
			if (state != DataSubscriptionState.Started) {
				try {
					start();
				} catch (StatusException e) {
					// Start failures are only logged; the listener stays registered.
					_logger.error("Error on starting subscription.", e);
				} catch (ServiceException e) {
					_logger.error("Error on starting subscription.", e);
				}
			}
		}
	}

	synchronized public void removeDataSubscriptionListener(IDataSubscriptionListener subscriber) {
		
		if (subscribers.contains(subscriber)) {
			subscribers.remove(subscriber);
			//start when adding the first. Stop this when there is no more.
			if (state == DataSubscriptionState.Started && subscribers.isEmpty()) {
				try {
					stop();
				} catch (ServiceException e) {
					_logger.error("Error on stopping subscription.", e);
				}
			}
		}
	}
	
	@Override
	public List<IDataSubscriptionListener> getDataSubscriptionListeners(){
		// Returns the live list rather than a copy.
		return this.subscribers;
	}

	/**
	 * Left empty; data is taken from onNotificationData instead.
	 */
	@Override
	public void onDataChange(Subscription subscription,
			MonitoredDataItem item, DataValue value) {
	}

	/* TODO: We may never use this method and we need to figure out what to do
	 * with it...*/
	@Override
	public void onEvent(Subscription subscription, MonitoredEventItem item,
			Variant[] eventFields) {
	}

	public void onNotificationData(Subscription subscription,
			NotificationData notificationData) {
		// Only data change notifications are handled; any other kind is logged as an error and
		// dropped.
		if (notificationData instanceof DataChangeNotification) {
			List<MonitoredDataItem> values = new ArrayList<MonitoredDataItem>();
			DataChangeNotification dataChangeNotification = (DataChangeNotification) notificationData;
			MonitoredItemNotification[] monitoredItemNotifications = dataChangeNotification
					.getMonitoredItems();
			MonitoredItemBase monitoredItemBase = null;

			// The client handle identifies the monitored item within opcUaClientSubscription.
			for(MonitoredItemNotification notification : monitoredItemNotifications){
				UnsignedInteger clientHandle = notification.getClientHandle();

				try {
					monitoredItemBase = opcUaClientSubscription
							.getItem(clientHandle);
				} catch (StatusException e) {
					// An item that cannot be found is skipped, and the rest of the batch is still
					// delivered.
					_logger.error("Error on notification data.", e);
					continue;
				}

					// start creates only MonitoredDataItem instances, which this cast relies on.
					MonitoredDataItem monitoredDataItem = (MonitoredDataItem) monitoredItemBase;
					
					// The item itself is queued; notifySubscribers later reads its NodeId and
					// current value from it.
					values.add(monitoredDataItem);
			}
			this.notifySubscribers(values);
			
			
		}else{
			_logger.error("Notification data was not a DataChangeNotification.");//$NON-NLS-1$ 
		}
	}

	@Override
	public void onStatusChange(Subscription subscription, StatusCode oldStatus,
			StatusCode newStatus, DiagnosticInfo diagnosticInfo) {
	}

	/* We may never use this methods and we need to figure out what to do with
	 * them...*/
	@Override
	public void onBufferOverflow(Subscription subscription,
			UnsignedInteger monitoredItemId, ExtensionObject[] events) {
	}
	
	@Override
	public void onError(Subscription subscription, Object source,
			Exception exception) {
	}

	@Override
	public long onMissingData(UnsignedInteger monitoredItemId,
			long startSequenceNumber, long endSequenceNumber, StatusCode status) {
		return 0;
	}

	public TimestampOrigin getTimestampOrigin() {
		return timestampOrigin;
	}

	public void setTimestampOrigin(TimestampOrigin timestampOrigin) {
		// Affects only later Subscribe-mode notifications, because pulled values never go through
		// overwriteDefaultTimestamp.
		this.timestampOrigin = timestampOrigin;
	}

	/**
	 * Gets the low-level OPC UA Subscription.
	 * 
	 * @return The low-level OPC UA Subscription created by this class.
	 */
	public Subscription getOpcuaClientSubscription() {
		return opcUaClientSubscription;
	}
	
	/**
	 * Sets the low-level OPC UA Subscription.
	 * @param opcUaClientSubscription
	 *            The low-level OPC UA Subscription created by this class.
	 */
	public void setOpcuaClientSubscription(Subscription opcUaClientSubscription) {
		this.opcUaClientSubscription = opcUaClientSubscription;
	}

	public Map<NodeId, UUID> getNodeIdtoUUID() {
		return nodeIdtoUUID;
	}

	public OPCUAMachineAdapterImpl getMachineAdapter() {
		return machineAdapter;
	}

	public List<IDataSubscriptionListener> getSubscribers() {
		return subscribers;
	}
	    	
	public void overwriteDefaultTimestamp(DataValue opcuaDataValue, PDataValue pDataValue) {
		long opcuaTimestampInMilliseconds = getOpcuaTimestamp(opcuaDataValue);
		
		// -1 means neither OPC UA timestamp was present, so the adapter's timestamp stays and only
		// a warning is logged.
		if (opcuaTimestampInMilliseconds != -1) {
			PTimestamp pTimestamp = new PTimestamp(opcuaTimestampInMilliseconds);
			pDataValue.setTimestamp(pTimestamp);
		} else {
			_logger.warn(Messages.getString("OPCUASubscription.neither_opcua_timestamp_found", opcuaDataValue.toString())); //$NON-NLS-1$
		}
		
	}
	
	private long getOpcuaTimestamp(DataValue opcuaDataValue) {

		// Source origin picks the source timestamp; any other origin picks the server timestamp.
		DateTime opcuaTimestamp = (this.timestampOrigin == TimestampOrigin.Source) ? opcuaDataValue.getSourceTimestamp() : opcuaDataValue.getServerTimestamp();
		
		long timestampInMilliseconds = -1;
		if (opcuaTimestamp != null) {
			timestampInMilliseconds = opcuaTimestamp.getTimeInMillis();
		} else {
			// Falls back to the other origin. Example: origin Source with no source timestamp but
			// a server timestamp returns the server time in milliseconds after one warning.
			TimestampOrigin otherOpcuaOrigin = (this.timestampOrigin == TimestampOrigin.Source) ? TimestampOrigin.Server : TimestampOrigin.Source;
			
			opcuaTimestamp = (otherOpcuaOrigin == TimestampOrigin.Source) ? opcuaDataValue.getSourceTimestamp() : opcuaDataValue.getServerTimestamp();

			_logger.warn(Messages.getString("OPCUASubscription.first_opcua_timestamp_not_found", this.timestampOrigin.toString(), opcuaDataValue.toString(), otherOpcuaOrigin.toString())); //$NON-NLS-1$
		
			if (opcuaTimestamp != null) {
				timestampInMilliseconds = opcuaTimestamp.getTimeInMillis();
			} else {
				_logger.warn(Messages.getString("OPCUASubscription.second_opcua_timestamp_not_found", otherOpcuaOrigin.toString(), opcuaDataValue.toString())); //$NON-NLS-1$
			}
		}

		return timestampInMilliseconds;
	}
	
	/**
	 * Implementation of a thread that is responsible for pulling data.
	 * This is an alternative to using subscriptions. However, subscriptions
	 * should be prefered as they are designed to be more efficient at scale.
	 *
	 */
	private class DataPullThread implements Runnable {
		
		OPCUAMachineAdapterImpl adapter;
		private IDataSubscription subscription;
		public DataPullThread(OPCUAMachineAdapterImpl adapter, IDataSubscription subscription) {
			this.adapter = adapter;
			this.subscription = subscription;
		}
		
		@Override
		public void run() {
			// Ticks that arrive once the state has left Started do nothing.
			if (state != DataSubscriptionState.Started) {
				return;
			}
			
			
			// doPrivileged lets the reads run with this code's own permissions when a
			// SecurityManager is active.
			AccessController.doPrivileged(new PrivilegedAction<Void>() {
				@Override
				public Void run() {
					doRun();
					return null;
				}
			});
		}
		
		void doRun() {

			List<PDataValue> pValues = new ArrayList<PDataValue>();
			// Iterates the copy from getSubscriptionNodes, one adapter read per node.
			for (PDataNode node : subscription.getSubscriptionNodes()) {
				try {
					PDataValue pDataValue = adapter.readData(node.getNodeId());
					pValues.add(pDataValue);
				} catch (Throwable t) {
					_logger.error(Messages.getString("OPCUASubscription.failed_to_read", //$NON-NLS-1$
									node.getName()), t);
				}
			}

			// Nothing is delivered when there are no nodes or every read failed.
			if (pValues.size() > 0) {
				for (IDataSubscriptionListener listener : subscription.getDataSubscriptionListeners()) {
					try {
						listener.onDataUpdate(adapter, pValues);
					} catch (Throwable t) {
						_logger.error(Messages.getString("OPCUASubscription.failed_to_notify",
								listener.getId().toString()), t);
					}
				}
			}
		}
	}
}
