/*
 * Runs non-query commands against a resolver object by reflection, using provider metadata to
 * choose the method and build its arguments. executeMethod parses the command text and checks
 * callbackRequired. It then finds the target with getImplMethod and fills one argument slot per
 * metadata attribute of the command from defaults and parsed parameters. processParamsAndTypes
 * turns CodeEnum-typed values into enum instances, and the method is invoked on the resolver. When
 * the first parse attempt fails, a second path cuts a trailing jobscript value out of the text,
 * parses the rest and passes the script as the last argument. Failures caught as exceptions come
 * back inside the returned SQLResult rather than being thrown.
 */
package com.ca.brightstor.arcserve.xmlmanagementprovider;

import com.ca.BrightStor.DataModel.DataRow;
import com.ca.BrightStor.DataModel.DataTable;
import com.ca.BrightStor.DataModel.SQLResult;
import com.ca.BrightStor.SQL.Parser.CommandParameters;
import com.ca.BrightStor.SQL.Parser.Execute.ExecuteGrammar;
import com.ca.BrightStor.SQL.Parser.ExecuteCommand;
import com.ca.BrightStor.SQL.Parser.ParseException;
import com.ca.brightstor.arcserve.management.ICallBack;
import com.ca.brightstor.arcserve.management.exception.ManagementException;
import com.ca.brightstor.arcserve.management.exception.ProviderException;
import com.ca.brightstor.arcserve.management.provider.ICommandProvider;
import com.ca.brightstor.arcserve.management.provider.resolver.IQueryResolver;
import com.ca.brightstor.arcserve.management.xml.XMLProviderMetaData;
import com.ca.brightstor.arcserve.provider.common.CodeEnum;
import com.ca.brightstor.arcserve.xmlmanagementprovider.socket.SocketAbstractQueryResolver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Holds the OS name, metadata and resolver given at construction. The OS name selects which
 * resolver class the metadata reports, and that class is searched for the command method.
 */
public class XMLCommandProvider implements ICommandProvider {
    private String osName;
    private XMLProviderMetaData metadata;
    private IQueryResolver resolver;
    private static final Logger logger = Logger.getLogger("XMLCommandProvider");
    
    public XMLCommandProvider(String os, XMLProviderMetaData metadata, 
            IQueryResolver resolver) {
        // Only the given references are stored. The metadata and resolver are read again on every
        // executeMethod call.
        this.osName = os;
        this.metadata = metadata;
        this.resolver = resolver;
    }

    @Override
    public SQLResult executeMethod(String invokeCmd) throws ManagementException {
        String command = null;
        CommandParameters cParams = null;
        SQLResult retObj = new SQLResult();
        // Sized to the total number of attribute rows across all entities, which is an upper bound
        // on the slots one command can fill; paraNum later counts the slots actually used.
        Object[] paramsTemp = 
            new Object[this.metadata.getAttributes().getRows().getCount()];
        Object[] typesTemp = 
            new Object[this.metadata.getAttributes().getRows().getCount()];
        Method cmdM = null;
        Object[] params = null;
        Object[] types = null;
        ICallBack callback = null;
        
        // Only AbstractQueryResolver instances carry a callback. For any other resolver, callback
        // stays null, so every command marked CallbackRequired fails.
        if(this.resolver instanceof AbstractQueryResolver ) {
            callback = ((AbstractQueryResolver)this.resolver).getCallBack();
        }
        try {
            //Parse the command.
            ExecuteCommand execute = null;
            boolean sqlParserError = false;
            Exception parseError = null;
            // The catches below handle every failure in this block, not only parse errors. That
            // includes the ManagementException for a missing callback or unknown method and
            // CodeEnum conversion errors, and all of them lead to the fallback path instead of
            // straight to the result.
            try{
                execute = ExecuteGrammar.parse(invokeCmd, null);
                command = execute.getCommand();
                {
                     if( callbackRequired( command ) && callback == null)
                     {
                         throw new ManagementException("The method:"+
                                 command+" needs callback registered");
                     }
                }                
                cParams = execute.getParams();
                int paraNum=0;
                Map paraNameMap = new HashMap();
                // Arguments follow the order in which this command's attributes appear in
                // metadata, and that order must match the resolver method's parameter order. Each
                // slot starts as DefaultValue and is overwritten by a same-named parameter,
                // compared case-insensitively. For attributes A, B with only B passed: params
                // [defaultA, valueB], types [TypeA, TypeB].
                for(int i=0;i<this.metadata.getAttributes().getRows().getCount();i++) 
                {
                    DataRow attRow = this.metadata.getAttributes().getRows().getItem(i);
                    String entity = (String)attRow.getItem("Entity");
                    if( command.compareToIgnoreCase(entity)==0) {
                        paramsTemp[paraNum]=attRow.getItem("DefaultValue");
                        typesTemp[paraNum] = attRow.getItem("Type");
                        String name = (String)attRow.getItem("Name");
                        for( int j=0;j<cParams.getCount();j++)
                        {
                              if( name.compareToIgnoreCase( cParams.get(j).getName() ) ==0 )
                              {
                                  paramsTemp[paraNum] = cParams.get(j).getValue();
                                  paraNameMap.put( cParams.get(j).getName(), name );
                              }
                        }
                        paraNum++;
                    }
                }
                // Lookup uses only the command name and the metadata ReturnType. A mismatch in
                // argument count or type shows up later as an exception from invoke, which ends as
                // an error result with code -1.
                cmdM = getImplMethod( command );
                if( cmdM == null )
                {
                    throw new ManagementException("Can not find the method:"+
                            command+" in the according class:" +
                            this.metadata.getQueryResolverClass(osName).getName());
                }
                // Trims the working arrays to the paraNum slots this command actually filled, so
                // the argument count equals the number of metadata attributes for the command.
                params = new Object[paraNum];
                types = new Object[paraNum];
                for(int i=0;i<params.length;i++) {
                    params[i]=paramsTemp[i];
                    types[i]=typesTemp[i];
                }
                //process CodeEnum handling.
                params = processParamsAndTypes(params, types);
            }
            catch( ParseException ex )
            {
                logger.error("parse command", ex);
                sqlParserError = true;
                parseError = ex;
            }
            catch( Exception ex )
            {
                logger.error("parse command", ex);
                sqlParserError = true;
                parseError = ex;
            }
            catch( Throwable t )
            {
                sqlParserError = true;
            }
            // Fallback path. Everything from "jobscript=" on is cut off, the rest is parsed, and
            // the script text becomes the last argument. If the key is absent, the error of the
            // first attempt ends up as the error result.
            if( sqlParserError )
            {
                //split off the jobscript and parse the rest of the string manually.
                String extractedKey = "jobscript=";
                // The key is found case-insensitively, but the slicing uses positions in the
                // original text. For text ending in `, JobScript='abc'`, parserSql is everything
                // before the key, trimmed, with one trailing comma removed. jobStr skips the key
                // plus one more character and drops the final character of the whole text, giving
                // abc.
                int scriptStart = invokeCmd.toLowerCase().indexOf(extractedKey);
                if( scriptStart < 0 && parseError != null )
                {
                    throw parseError;
                }
                String parserSql = invokeCmd.substring(0,scriptStart).trim();
                if( parserSql.endsWith(",") )
                {
                    parserSql = parserSql.substring(0,parserSql.length()-1);
                }
                String jobStr = invokeCmd.substring( scriptStart+extractedKey.length()+1,invokeCmd.length()-1);
                
                // The shortened text is parsed again. A ParseException here is not caught locally
                // and ends in the outer catch as an error result with code -1.
                execute = ExecuteGrammar.parse(parserSql, null);
                command = execute.getCommand();
                {
                     if(callbackRequired( command ) && callback == null )
                     {
                         throw new ManagementException("The method:"+
                                 command+" needs callback registered");
                     }
                }                
                cParams = execute.getParams();
                cmdM = getImplMethod( command );
                if( cmdM == null )
                {
                    throw new ManagementException("Can not find the method:"+
                            command+" in the according class:" +
                            this.metadata.getQueryResolverClass(osName).getName());
                }
                //generate the paramaters without jobscript.
                int paraNum=0;
                // Builds slots the same way as the first pass but without recording parameter
                // names. The last slot is then replaced by the script text, so the script must be
                // the command's final attribute in metadata order.
                for(int i=0;i<this.metadata.getAttributes().getRows().getCount();i++) 
                {
                    DataRow attRow = this.metadata.getAttributes().getRows().getItem(i);
                    String entity = (String)attRow.getItem("Entity");
                    if( command.compareToIgnoreCase(entity)==0) {
                        paramsTemp[paraNum]=attRow.getItem("DefaultValue");
                        typesTemp[paraNum] = attRow.getItem("Type");
                        String name = (String)attRow.getItem("Name");
                        for( int j=0;j<cParams.getCount();j++)
                        {
                              if( name.compareToIgnoreCase( cParams.get(j).getName() ) ==0 )
                              {
                                  paramsTemp[paraNum] = cParams.get(j).getValue();
                              }
                        }
                        paraNum++;
                    }
                }
                params = new Object[paraNum];
                types = new Object[paraNum];
                // Stops one short of the end because the final slot is filled with the script
                // next, whatever default or parsed value it held.
                for(int i=0;i<params.length-1;i++) {
                    params[i]=paramsTemp[i];
                    types[i]=typesTemp[i];
                }
                //add the jobscript parameter.
                params[paraNum-1]=jobStr;
                // Typed as String so that processParamsAndTypes leaves the script text
                // unconverted, since String is not a CodeEnum subclass.
                types[paraNum-1]=String.class;
                //process CodeEnum handling.
                params = processParamsAndTypes(params, types);
            }
            if( cmdM == null )
            {
                throw new ManagementException("Can not find the method:"+
                        command+" in the according class:" +
                        this.metadata.getQueryResolverClass(osName).getName());
            }
            // Invoke the method.
            Object ret=null;
            // Calls on socket-based resolvers are serialized on their communication session
            // object, so callers sharing that session never run resolver methods at the same time.
            // Other resolvers are invoked without any lock.
            if( this.resolver instanceof SocketAbstractQueryResolver )
            {
                synchronized( ((SocketAbstractQueryResolver)this.resolver).getCommSession() )
                {
                    ret = cmdM.invoke(this.resolver, params);
                }
            }
            else
            {
                ret = cmdM.invoke(this.resolver, params);
            }
            
            // The return value is DataTable.  
            if (ret instanceof DataTable)
            {
                this.printRows( (DataTable)ret );
            }
            
            retObj.setValue(ret);
            
        } catch (ProviderException ex) {
            retObj.setErrorCode(ex.getErrorCode());
            retObj.setError(ex);
            retObj.setMessage(ex.getMessage());
        } catch (InvocationTargetException ex) {
            // When the wrapper has no message, the error and message come from the exception the
            // resolver method threw, so the caller sees the real cause instead of the reflection
            // wrapper.
            if(ex.getMessage() == null ) {
                Throwable e = ex.getTargetException();
                if (e != null) {
                    retObj.setErrorCode(-1);
                    retObj.setError(e);
	            retObj.setMessage("Execution of method " + command + " failed:" + e.getMessage());
                    //to propogate the ProviderException to the client.
                    if(e instanceof ProviderException)
                    {
                        retObj.setErrorCode(((ProviderException)e).getErrorCode());
                    }
                }
            } else {
                // With a message on the wrapper, the code is always -1, even if the target is a
                // ProviderException; only the error object comes from the target.
                retObj.setErrorCode(-1);
                retObj.setError(ex.getTargetException());
                retObj.setMessage("Execution of method " + command + " failed:" + ex.getMessage());
            }
        } catch (Exception ex) {
            retObj.setErrorCode(-1);
            retObj.setError(ex);
            retObj.setMessage("Execution of method " + command + " failed:" + ex.getMessage());
        }
                
        return retObj;
    }
    
    /**
     * Set the String param to CodeEnum if CodeEnum type is required.
     */
    private Object[] processParamsAndTypes( Object[] params, Object[] types ) throws ManagementException
    {
        // Converts a value to a CodeEnum when the declared type is a CodeEnum subclass and the
        // value is not already of that type. Null types or values are skipped. The array is
        // changed in place. Any failure is logged and thrown.
        try {
            if( params != null && types != null )
            {
                for( int i = 0; i < types.length;i++ )
                {
                    // Entries are Class objects taken from the metadata "Type" column.
                    Class clazz = (Class)types[i];
                    Object param = params[i];
                    if( clazz != null && param != null )
                    {
                        //for param is String and types is CodeEnum
                        if( !param.getClass().isAssignableFrom( clazz ) && CodeEnum.class.isAssignableFrom( clazz ) )
                        {
                            // For example, a String value with a CodeEnum subclass as its type:
                            // String is not assignable from that class, so the value is replaced
                            // by the enum instance built from it.
                            params[i] = CodeEnum.getInstatnce( clazz, param );
                        }
                    }   
                }
            }
        }
        catch( Throwable ex )
        {
            logger.debug("processParamsAndTypes",ex);
            throw new ManagementException( ex.getMessage(), ex );
        }
        return params;
    }
    
    /**
     * Looks at the first entity row whose Name matches the command case-insensitively and whose
     * Type is Command. Only the exact, case-sensitive text true in CallbackRequired returns true;
     * a missing row, a null value or any other text returns false.
     */
    private boolean callbackRequired(String command)
    {
        for( int i=0;i<this.metadata.getEntities().getRows().getCount();i++)
        {
            DataRow attRow = this.metadata.getEntities().getRows().getItem(i);
            String entity = (String)attRow.getItem("Name");
            if( command.compareToIgnoreCase(entity)==0)
            {
                String type = (String)attRow.getItem("Type");
                if( type.equalsIgnoreCase("Command"))
                {
                    String reqCallBack = (String)attRow.getItem("CallbackRequired");
                    if( reqCallBack == null )
                    {
                        return false;
                    }
                    else if( reqCallBack.equals("true") )
                    {
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
            }
        }
        return false;
    }
    
    private String getCallbackReturnType(String command)
    {
        for( int i=0;i<this.metadata.getEntities().getRows().getCount();i++)
        {
            DataRow attRow = this.metadata.getEntities().getRows().getItem(i);
            String entity = (String)attRow.getItem("Name");
            if( command.compareToIgnoreCase(entity)==0)
            {
                String type = (String)attRow.getItem("Type");
                if( type.equalsIgnoreCase("Command"))
                {
                    return (String)attRow.getItem("CallbackObjType");
                }
            }
        }
        return null;
    }

    /**
     * Reads ReturnType from the command's entity row, then scans the public methods of the
     * OS-specific resolver class for a name match ignoring case. With ReturnType set, the method's
     * return class name must equal it or be its primitive as judged by nativeTypeMapping; without
     * one, only a void method qualifies. Returns null when nothing fits.
     */
    private Method getImplMethod(String command) {
        String reqReturnType = null;
        //Get the specified return datatable type by command
        for( int i=0;i<this.metadata.getEntities().getRows().getCount();i++)
        {
            DataRow attRow = this.metadata.getEntities().getRows().getItem(i);
            String entity = (String)attRow.getItem("Name");
            if( command.compareToIgnoreCase(entity)==0)
            {
                String type = (String)attRow.getItem("Type");
                if( type.equalsIgnoreCase("Command"))
                {
                    reqReturnType = (String)attRow.getItem("ReturnType");
                    break;
                }
            }
        }
        
        // Get the all the implemented methods.
        Method[] methods = this.metadata.getQueryResolverClass(osName).getMethods();
        // Select the matched one.
        String mReturnName = "void";
        // getMethods returns methods in no particular order, so when several same-named overloads
        // all fit the return rule, the metadata does not decide which one is returned.
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equalsIgnoreCase(command)){
                mReturnName = methods[i].getReturnType().getName();
                // An empty string and the literal text null both count as no ReturnType and select
                // the void branch. For example, ReturnType java.lang.Integer accepts a method
                // declared to return int.
                if( reqReturnType != null && !reqReturnType.equals("")
                        && !reqReturnType.equals("null") )
                {
	                if ( reqReturnType.equals(mReturnName))
	                {
	                    return methods[i];
	                }
                    else if( nativeTypeMapping(reqReturnType, mReturnName))
                    {
                        return methods[i];
                    }
                }
                else
                {
                    if( mReturnName.equals("void"))
                    {
                        return methods[i];
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * To support overloading of implemented methods.
     */
    private Method getImplMethod(String command,CommandParameters cmdParameters,Map paraNameMap) {
        String reqReturnType = null;
        //Get the specified return datatable type by command
        DataRow attRow = null;
        for( int i=0;i<this.metadata.getEntities().getRows().getCount();i++)
        {
            attRow = this.metadata.getEntities().getRows().getItem(i);
            String entity = (String)attRow.getItem("Name");
            if( command.compareToIgnoreCase(entity)==0)
            {
                String type = (String)attRow.getItem("Type");
                if( type.equalsIgnoreCase("Command"))
                {
                    reqReturnType = (String)attRow.getItem("ReturnType");
                    break;
                }
            }
        }
        
        // Get the all the implemented methods.
        Method[] methods = this.metadata.getQueryResolverClass(osName).getMethods();
        // Select the matched one.
        String mReturnName = "void";
        for (int i = 0; i < methods.length; i++) {
            boolean isMatched = false;
            //return type of the method. 
            if (methods[i].getName().equalsIgnoreCase(command)){
                mReturnName = methods[i].getReturnType().getName();
                if( !reqReturnType.equals(mReturnName) &&
                    !nativeTypeMapping(reqReturnType, mReturnName) )
                {
                    if( reqReturnType != null && !reqReturnType.equals("")
	                    && !reqReturnType.equals("null") )
	                {
	                    continue;
	                }
                    if( !mReturnName.equals("void"))
                    {
                        continue;
                    }
                }
                

                //matching of overload methods. 
                isMatched = isParameterTypesMatch( methods[i], cmdParameters, attRow, paraNameMap );

                if( isMatched )
                {
                    return methods[i];
                }
            }
        }
        return null;
    }

    private boolean isParameterTypesMatch(Method method,
            CommandParameters cmdParameters, DataRow attRow, Map paraNameMap) {
        if( (method == null && cmdParameters != null )||(method != null && cmdParameters == null) )
        {
            return false;
        }
        Class[] parameterTypes = method.getParameterTypes();
        if( cmdParameters.getCount() != parameterTypes.length )
        {
            return false;
        }
        boolean isMatched = true;
        for(int i=0;isMatched&&i< parameterTypes.length;i++)
        {
            DataRow attribute = null;
            try
            {
                String entityName =(String)attRow.getItem("Name");
                String fieldName =cmdParameters.get(i).getName();
                if( paraNameMap != null && paraNameMap.containsKey(fieldName) )
                {
                    fieldName = (String)paraNameMap.get(cmdParameters.get(i).getName());
                }
                String entityCondition = "Entity=\"" + entityName+"\"";
                String entAttCondition = entityCondition + " and Name=\""+fieldName+"\"";
                attribute = this.metadata.getAttributes().Select(entAttCondition)[0];
            }
            catch( ParseException ex )
            {
                
            }            
            String type =((Class)attribute.getItem("Type")).getName();
            if( parameterTypes[i].getName().equals(type) ||
                    nativeTypeMapping(type,parameterTypes[i].getName()) )
            {
                
            }
            else
            {
                isMatched = false;
            }
        }
        return isMatched;
    }
    
    /**
     * Compare whether return object type or parameter Object type is  match to native type.
     */
    private boolean nativeTypeMapping( String objectType, String nativeType )
    {
        Map typeMapping = new HashMap();
        typeMapping.put("java.lang.Integer","int");
        typeMapping.put("java.lang.Long","long");
        typeMapping.put("java.lang.Double","double");
        typeMapping.put("java.lang.Float","float");
        typeMapping.put("java.lang.Short","short");
        typeMapping.put("java.lang.Byte", "byte");
        typeMapping.put("java.lang.Character","char");
        typeMapping.put("java.lang.Boolean","boolean");
        String nativeT = (String)typeMapping.get(objectType);
        if( nativeT != null && nativeT.equals( nativeType ) )
        {
            return true;
        }
        return false;
    }
    
    /**
     * Print the rows of the data table.
     * @param table -- DataTable.
     */
    private static void printRows( DataTable table ) {
        for(int i=0;i<table.getRows().getCount();i++)
        {
            for(int j=0;j<table.getColumns().getCount();j++)
            {
                logger.debug(table.getRows().getItem(i).getItem(j)+"\t");
            }
            logger.debug("\n");
        }
        logger.debug(table.getRows().getCount()+" file(s) selected");
    }

}
