/*
 * Base for query resolvers that holds per-call context (user, equivalent identity, callback,
 * server host and port, provider metadata, client locale) and turns query results into typed
 * DataTables. Query elements pass through CreateResultTable: the entity's attribute rows in the
 * metadata give the column list and schema, an AttributeGetterList built for the resolver's
 * attribute class reads each column from each element through AttributeResolver, and the finished
 * table replaces the iterator inside the SQLResult. Callbacks registered with addCallBack are kept
 * in callBackMap; stopping one asks its controller to drop it and may remove the controller from
 * the subclass's shared controller map, which also happens when a controller reports STOP through
 * callBackControllerUpdate.
 */
package com.ca.brightstor.arcserve.xmlmanagementprovider;

import com.ca.BrightStor.DataModel.DataColumn;
import com.ca.BrightStor.DataModel.DataRow;
import com.ca.BrightStor.DataModel.DataTable;
import com.ca.BrightStor.DataModel.SQLResult;
import com.ca.BrightStor.SQL.Parser.ParseException;
import com.ca.brightstor.arcserve.management.EquivInfo;
import com.ca.brightstor.arcserve.management.ICallBack;
import com.ca.brightstor.arcserve.management.UserInfo;
import com.ca.brightstor.arcserve.management.provider.resolver.IQueryResolver;
import com.ca.brightstor.arcserve.management.server.ResourceGC;
import com.ca.brightstor.arcserve.management.xml.XMLProviderMetaData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * this class is used to enable the provider get executor context and created dynamic call back.
 */
public abstract class AbstractQueryResolver implements IQueryResolver, ResourceGC,
		CallBackControllerListener {
	/**
	 * Starts as a UserInfo with empty name, so getUserName falls through to equiv until a real
	 * user is set; setUser may also store null here, which getUserName handles.
	 */
	private UserInfo user = new UserInfo("", "");

	private EquivInfo equiv;
	
	private ICallBack callback;
	
	private String servHost;
	
	private String servPort;
	
	/**
	 * Package-private; CreateResultTable(String, String, Iterator) passes this field on as the
	 * metadata, so setMataData must be called before that overload is used.
	 */
	XMLProviderMetaData metadata;
	
	/**
	 * Defaults to US until setClientLocale is called; setClientLocale stores whatever it gets,
	 * null included.
	 */
	protected Locale theClientLocale = Locale.US;
	
	/**
	 * Maps each callback registered through addCallBack to the CallBackController that holds it;
	 * releaseResources walks its keys to stop every callback still registered.
	 */
	protected Map callBackMap = new HashMap();
		
	private final static Logger logger = Logger
			.getLogger(AbstractQueryResolver.class);
	
	public final void setUser(UserInfo user) {
		this.user = user;
	}
	
	public final UserInfo getUser() {
		return (user);
	}
	
	public final void setEquiv(EquivInfo equiv) {
		this.equiv = equiv;
	}
	
	public final EquivInfo getEquiv() {
		return equiv;
	}
	
	public final void setMataData(XMLProviderMetaData metadata) {
		this.metadata = metadata;
	}
	
	public final XMLProviderMetaData getMetaData() {
		return metadata;
	}
	
	public final void setCallBack(ICallBack c) {
		callback = c;
	}
	
	public final void setServHost(String h) {
		servHost = h;
	}
	
	public final void setServPort(String p) {
		servPort = p;
	}
	
	public final ICallBack getCallBack() {
		return callback;
	}

	public final String getServHost() {
		return servHost;
	}

	public final String getServPort() {
		return servPort;
	}
	
	/**
	 * Adding the same callback again replaces its controller in the map, so only the latest
	 * controller is asked to drop it later.
	 */
	public final void addCallBack(CallBackController controller, ICallBack callback) {
		callBackMap.put(callback, controller);
		logger.log(Level.ALL,
				"Added callback and its corresponding controller into map");
	}

	public final void stopCallBackInParent(ICallBack callback) throws Exception {
		logger.log(Level.ALL,
				"start to stop callback on the side of RMI server...");
		// A callback never added here gives null, so the controller step is skipped and only the
		// map removal below runs.
		Object o = callBackMap.get(callback);
		if (o != null) {
			logger.log(Level.ALL, "Found corresponding controller from map");
			int backendCallBackRemoveNeeded = ((CallBackController) o)
					.removeCallback(callback);
			// release the shared back end callback resources when the controller has no
			// callbacks left or did not have this callback registered
			if (backendCallBackRemoveNeeded == 0 || backendCallBackRemoveNeeded == 2){
				this.releaseSharedBackendCallbackResources(((CallBackController) o)
						.getName());
			}
			logger.log(Level.ALL,
					"Removed callback from its corresponding controller");
		}
		// Reached unless removeCallback throws, including when callbacks remain on the controller
		// (result 1), so the callback leaves this resolver's map while the controller stays in the
		// shared map.
		callBackMap.remove(callback);
		logger.log(Level.ALL,
				"Removed callback and its corresponding controller from map");
		logger.log(Level.ALL,
		"End of stoping callback on the side of RMI server!");
	}
	
	
	public final void releaseResources() {
		// Keys are copied to an array first because stopCallBackInParent removes entries from
		// callBackMap while this loop runs.
		Object[] callbacks = callBackMap.keySet().toArray();
		for (int i = 0; i < callbacks.length; i++) {
			ICallBack callback = (ICallBack) callbacks[i];
			// Each callback is stopped in its own try, so one failure is logged and the rest are
			// still stopped before releasePrivateResources runs.
			try {
				stopCallBackInParent(callback);
			} catch (Exception ex) {
				logger.error("releaseResources", ex);
			}
		}
		releasePrivateResources();
	}
	
	/**
	 * Hook for subclasses, called last by releaseResources after the callbacks are stopped; empty
	 * by default.
	 */
	public void releasePrivateResources(){
		return;
	}

	/**
	 * default implementation removes the named controller from the call back controller map.
	 * Subclasses which want additional resources to be released can override this method.
	 * @param callbackControllerName the name of the call back controller
	 */
	protected void releaseSharedBackendCallbackResources(String callbackControllerName){
		// The map comes from the subclass; a null controller name leaves it unchanged.
		Map callBackControllerMap = this.getCallBackControllerMap();
		if (callbackControllerName != null) {
			callBackControllerMap.remove(callbackControllerName);
		}
	}
	
	protected abstract  Map getCallBackControllerMap();
	
	/**
	 * Called by a controller that emptied itself after failed invokes; only STOP events are acted
	 * on, with the event's source key used as the controller name.
	 */
	public void callBackControllerUpdate(CallBackControllerEvent e){
		if (e.getEvent() == CallBackControllerEvent.STOP){
		    String controllerKey =  e.getSourceKey();
			this.releaseSharedBackendCallbackResources(controllerKey);
		}
	}
	
	public boolean isSetFiltered(){
		return true;
	}

	public boolean isSetSorted(){
		return false;
	}

	/**
	 * Override this method to release resources.
	 */
	public void dispose(){
		//default implementation only.
	}	
	
	/**
	 * Despite the name, a row is still built for each element the iterator yields; an empty
	 * iterator gives a table with columns and key but no rows.
	 */
	public final SQLResult CreateBlankTable(String entityName, String osName, Iterator it)throws Exception
	{
		return this.CreateResultTable(entityName, osName, it);
	}

	/**
	 * Wraps the single element in a one-item list, so one object yields exactly one DataRow.
	 */
	public final SQLResult CreateResultTable(String entityName, String osName, Object obj) throws Exception
	{
		List l = new ArrayList();
		l.add(obj);
		return CreateResultTable(entityName, osName, l.iterator());
	}
	
	public final SQLResult CreateResultTable(String entityName, String osName, Iterator it)throws Exception 
	{
		// The iterator is stored in the SQLResult because the five-argument overload reads rows
		// from sqlResult.getValue() and then replaces that value with the table.
		SQLResult res = new SQLResult();
		res.setValue(it);
		return CreateResultTable(entityName, metadata, osName, this, res);
	}
	
	/**
	 * Field list and schema come from the metadata argument while getters come from
	 * queryResolver's attribute class, so both must describe the same entity; getter failures
	 * surface as the RuntimeException from AttributeResolver.getValue.
	 */
	public final SQLResult CreateResultTable(String entityName, XMLProviderMetaData metadata, String osName, IQueryResolver queryResolver, SQLResult sqlResult)throws Exception{
		String[] tblFields = this.CreateFullFieldsList(entityName, metadata);
		DataTable resTable = this.CreateResultTableSchema(entityName, tblFields, metadata, osName);
		// Getters are resolved once per call, not per row; a missing getter method on the
		// attribute class makes Create throw before any row is read.
		AttributeGetterList list = AttributeGetterList.Create(entityName, metadata.getAttributes(), queryResolver.getAttributeResolverClass(entityName));
		Iterator itRows = (Iterator)sqlResult.getValue();
		while (itRows.hasNext()) {
			Object queryElement = itRows.next();
			// A fresh resolver per element binds expression getters to that element, so
			// expressions see the current row's own attribute values.
			AttributeResolver attResolver = new AttributeResolver(list, queryElement);
			DataRow resRow = resTable.NewRow();
			for (int j = 0; j < tblFields.length; j++) {
				resRow.setItem(tblFields[j], attResolver.getValue(tblFields[j]));
			}
			resTable.getRows().Add(resRow);
		}
		// AcceptChanges marks the added rows as unchanged; afterwards the SQLResult holds the
		// DataTable instead of the iterator.
		resTable.AcceptChanges();
		sqlResult.setValue(resTable);
		return sqlResult;
	}
	
	public final String[] CreateFullFieldsList(String entityName, XMLProviderMetaData metadata)throws ParseException
	{
		List fields = new ArrayList();
		// For entity Job the filter is Entity="Job" over the metadata attributes table; the field
		// order is the order Select returns the rows.
		String entityCondition = "Entity=\"" + entityName + "\"";
		DataRow[] attributes = metadata.getAttributes().Select(entityCondition);
		for (int i = 0; i < attributes.length; i++) {
			fields.add(attributes[i].getItem("Name"));//select all the needed attributes
		}
		return (String[])fields.toArray(new String[0]);
	}

	public final DataTable CreateResultTableSchema(String entityName, String[] fields, XMLProviderMetaData metadata, String osName)throws ParseException
	{
		DataTable resTable = new DataTable(entityName);
		String entityCondition = "Entity=\"" + entityName + "\"";
		//POPULATE FIELDS
		for (int i = 0; i < fields.length; i++) {
			String entAttCondition = entityCondition + " and Name=\"" + fields[i] + "\"";
			// Takes the first matching row and expects at least one, which holds when fields came
			// from CreateFullFieldsList for the same entity and metadata; no match throws an index
			// exception.
			DataRow attribute = metadata.getAttributes().Select(entAttCondition)[0];
			DataColumn dc = new DataColumn(fields[i], (Class)attribute.getItem("Type"));//init schema			
			//if field is auto increment
			int autoIncSeed = ((Integer)attribute.getItem("AutoIncrementSeed")).intValue();
			int autoIncStep = ((Integer)attribute.getItem("AutoIncrementStep")).intValue();
			
			dc.setAllowDBNull(((Boolean)attribute.getItem("AllowNull")).booleanValue());//allow null value			
			dc.setDefaultValue(attribute.getItem("DefaultValue"));//default value			
			
			// A step of zero or less leaves the column plain and the seed unused, e.g. seed 1 step
			// 0 gives no auto increment while seed 1 step 1 turns it on.
			if (autoIncStep > 0) {
				dc.setAutoIncrement(true);
				dc.setAutoIncrementSeed(autoIncSeed);
				dc.setAutoIncrementStep(autoIncStep);
			}
			resTable.getColumns().Add(dc);	//add to table
		}
		
				
		//POPULATE PRIMARY KEY

		String consAttCondition = "Constraints=\"" + entityName + "\"" +
		" and Type=\"PrimaryKey\"";
		List l = new ArrayList();
		// Key rows are found in the constraints table by Constraints="entity" and
		// Type="PrimaryKey".
		DataRow[] rows = metadata.getConstraintsAttributes().Select(consAttCondition);
		for (int i = 0; i < rows.length; i++) {
			String columnName = (String)rows[i].getItem("Column");
			String osType = (String)rows[i].getItem("OsTypeApplied");
			// A key row with no OS type, an empty one, or one equal to osName is used; a row
			// marked for a different OS name is skipped.
			if (osType == null || osType.equals("") || osType.equals(osName)) {
				DataColumn col = resTable.getColumns().getItem(columnName);
				l.add(col);
			}
		}
		// With no matching key rows the table is returned without a primary key.
		if (l.size() > 0) {
			DataColumn[] cols = (DataColumn[])l.toArray(new DataColumn[0]);
			
			resTable.setPrimaryKey(cols);
		}
		return resTable;
	}
	
	/**Get current user name if there is one.
	 * 
	 * @return null when there isn't any user info available 
	 */
	public String getUserName() {
		// The user name wins only when non-blank; whitespace-only names fall through, e.g. the
		// initial empty UserInfo makes equiv's name the answer.
		if (this.user != null && this.user.getName() != null && !this.user.getName().trim().equals("")){
			return this.user.getName();
		} else if(this.equiv != null && equiv.getUserName() != null && !equiv.getUserName().trim().equals("")){
			return this.equiv.getUserName();
		}else{
			return null;
		}
		
	}

	/** Get the client locale if set
	 * 
	 * @return a valid locale or by default if not set previously
	 */
	public Locale getClientLocale() {
		return theClientLocale;
	}

	/**Set the client locale
	 * 
	 * @param locale
	 */
	public void setClientLocale(Locale locale) {
		theClientLocale = locale;
	}
	
	

}
