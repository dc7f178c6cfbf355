/*
 * Exposes a provider described by XML metadata as a remote service. queryDT sends text starting
 * with SELECT to an XMLDataProvider and all other text to an XMLCommandProvider, and both are
 * bound to one lazily created resolver. Each public call is synchronized on the instance and stops
 * the timeout thread for its duration, restarting it in finally. The callback variant attaches the
 * caller's callback to the resolver for that call only, and stopCallBack asks the resolver to end
 * one in progress. The metadata and backendOSName fields are not assigned in this class.
 */
package com.ca.brightstor.arcserve.xmlmanagementprovider;

import com.ca.BrightStor.DataModel.DataTable;
import com.ca.BrightStor.DataModel.SQLResult;
import com.ca.brightstor.arcserve.management.ICallBack;
import com.ca.brightstor.arcserve.management.exception.ManagementException;
import com.ca.brightstor.arcserve.management.provider.ICommandProvider;
import com.ca.brightstor.arcserve.management.provider.IDataProvider;
import com.ca.brightstor.arcserve.management.provider.IManagementProvider;
import com.ca.brightstor.arcserve.management.provider.ISchema;
import com.ca.brightstor.arcserve.management.provider.resolver.IQueryResolver;
import com.ca.brightstor.arcserve.management.xml.XMLProviderMetaData;
import com.ca.brightstor.arcserve.services.impl.InvokableService;

import java.lang.reflect.Constructor;
import java.rmi.RemoteException;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public abstract class XMLManagementProvider extends InvokableService
        implements IXMLManagementProvider, ICallContext, IManagementProvider, ISchema {

    public static final String ENT_ATTR_SEPARATOR = ".";

    private static final Logger logger = Logger.getLogger("XMLManagementProvider");

    /**
     * Created on first use by getResolverInstance and then reused. While it is null, the provider
     * getters build new providers.
     */
    protected IQueryResolver resolver = null;

    protected XMLProviderMetaData metadata;
    protected String backendOSName;
    /**
     * Defaults to US until setClientLocale is called, which rejects null.
     */
    protected Locale theClientLocale = Locale.US;

    /**
     * The method is used to get data.
     *
     * @param sql
     *            SQL statement to be executed;
     * @return SQLResult
     * @throws RemoteException
     */
    public synchronized SQLResult queryDT(String sql) throws RemoteException {
        SQLResult sqlResult = new SQLResult();
        try {
            this.stopTimeoutThread();
            this.resolver = getResolverInstance();
            this.setCallContext();

            // Matches optional leading whitespace followed by select in any case. Because the dot
            // does not match line breaks by default, the rest of the text must be on one line, or
            // the statement goes to the command provider instead.
            if (Pattern.matches("\\s*?(?i:select).*", sql)) {
                return this.getDataProvider().executeQuery(sql);
            }
            return this.getCommandProvider().executeMethod(sql);
        } catch (ManagementException ex) {
            // Only ManagementException becomes an error result, wrapped with a generic message.
            // Other runtime exceptions propagate once the finally block has run.
            logger.error("queryDT", ex);
            sqlResult.setError(new ManagementException("Execution of query failed", ex));
            return sqlResult;
        } finally {
            this.clearCallContext();
            this.startTimeoutThread();
        }
    }

    /**
     * The method is used to get data.
     * @param sql SQL statement to be executed;
     * @param callBack the callback object. 
     * @return SQLResult
     * @throws RemoteException
     */
    public synchronized SQLResult queryDT(String sql, ICallBack callBack) throws RemoteException {
        SQLResult ret = new SQLResult();

        try {
            this.stopTimeoutThread();
            this.resolver = getResolverInstance();

            // The callback is attached before the command runs so executeMethod can read it, and
            // it is detached in finally so it does not outlive this call.
            if( this.resolver instanceof AbstractQueryResolver ) {
                ((AbstractQueryResolver)this.resolver).setCallBack( callBack );
            }
            this.setCallContext();

            // This variant always uses the command provider, even for text starting with select.
            ret = this.getCommandProvider().executeMethod(sql);
        } catch (ManagementException ex) {
            logger.error("queryDT with callback", ex);
            // Unlike the plain variant, the error here is a RemoteException carrying the original
            // message and cause.
            ret.setError(new RemoteException(ex.getMessage(), ex));
            return ret;
        } finally {

            if( this.resolver instanceof AbstractQueryResolver ) {
                ((AbstractQueryResolver)this.resolver).setCallBack( null );
            }

            this.clearCallContext();
            this.startTimeoutThread();
        }

        return ret;
    }

    /**
     * Stop the ongoing callback.
     */
    public synchronized void stopCallBack(ICallBack callback) throws RemoteException
    {
        try{
            this.stopTimeoutThread();
            // Does nothing for resolvers that are not AbstractQueryResolver instances. Any
            // exception becomes a RemoteException holding only its message, while the full
            // exception is logged.
            if( this.resolver instanceof AbstractQueryResolver ) {
                ((AbstractQueryResolver)this.resolver).stopCallBackInParent(callback);
            }
        } catch (Exception ex) {
            logger.error("stopCallBack", ex);
            throw new RemoteException(ex.getMessage());
        } finally {
            this.startTimeoutThread();
        }
    }

    /**
     * Cached providers, reused until the resolver is found to be null.
     */
    private XMLDataProvider _dataProviderImpl = null;
    private XMLCommandProvider _commandProviderImpl = null;

    public String getName() {
        return this.metadata.getDefinition().valueOf("/Provider/@Name", null);
    }

    public String getDomain() {
        return this.metadata.getDefinition().valueOf("/Provider/@Domain", null);
    }

    public String getVersion() {
        return this.metadata.getDefinition().valueOf("/Provider/@Version", null);
    }

    public String getDescription() {
        return this.metadata.getDefinition().valueOf("/Provider/@Description", null);
    }

    public IDataProvider getDataProvider() {
        // Created once a resolver exists, and bound to it.
        if (this._dataProviderImpl == null || this.resolver == null) {
            this._dataProviderImpl = new XMLDataProvider(this.backendOSName, this.metadata,
                    this.getResolverInstance());
        }
        return this._dataProviderImpl;
    }

    public ICommandProvider getCommandProvider() {
        // Follows the same rule as getDataProvider: if resolver creation keeps failing, resolver
        // stays null and a new provider is built on every call.
        if (this._commandProviderImpl == null || this.resolver == null) {
            this._commandProviderImpl = new XMLCommandProvider(this.backendOSName,
                    this.metadata, this.getResolverInstance());
        }
        return _commandProviderImpl;
    }

    public void Dispose() {
    }

	public ISchema getSchema() {
        return this;
    }

    public DataTable getEntities() {
        return this.metadata.getEntities();
    }

    public DataTable getAttributes() {
        return this.metadata.getAttributes();
    }

    /**
     * Uses the public single-String constructor of the resolver class that the metadata lists for
     * backendOSName, passing an empty string. A failure is only logged, so the caller gets null
     * and the next call tries again.
     */
    private IQueryResolver getResolverInstance() {

        if (this.resolver != null) {
            return this.resolver;
        }

        try {
            Constructor entityClassInstanceCtor = this.metadata.getQueryResolverClass(
                    this.backendOSName).getConstructor(String.class);
            this.resolver = (IQueryResolver) entityClassInstanceCtor.newInstance(new Object[] { "" });
        } catch (Exception ex) {
            logger.error("getResolverInstance", ex);
        }

        return this.resolver;
    }

	public Locale getClientLocale() {
		return theClientLocale;
	}
	public void setClientLocale(Locale locale) throws RemoteException{
		// A null locale is refused with a RemoteException and the current locale is kept.
		if(locale==null){
			throw new RemoteException("the locale is invalid");
		}
		theClientLocale=locale;
	}
}
