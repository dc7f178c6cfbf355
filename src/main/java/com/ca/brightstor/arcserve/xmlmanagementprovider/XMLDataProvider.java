/*
 * Answers SQL select statements for a management data provider, giving every outcome back inside
 * an SQLResult. The query is parsed with SqlGrammar. The sources "_ENTITIES" and "_ATTRIBUTES" are
 * served straight from the XML meta data tables. A single-source select is mapped to one entity by
 * the query resolver. Its filter field names are checked against that entity's attributes, the
 * resolver's raw elements are turned into a typed DataTable through AttributeGetterList and
 * AttributeResolver, and the table is then cut down by limit, fields and sort order. A joined
 * select builds one table per entity with "Entity.Attribute" column names and folds the tables
 * together left to right with inner, outer or cross joins. The join result is then filtered and
 * projected the same way.
 */
package com.ca.brightstor.arcserve.xmlmanagementprovider;

import com.ca.BrightStor.DataModel.DataColumn;
import com.ca.BrightStor.DataModel.DataRow;
import com.ca.BrightStor.DataModel.DataRowCollection;
import com.ca.BrightStor.DataModel.DataTable;
import com.ca.BrightStor.DataModel.SQLResult;
import com.ca.BrightStor.SQL.Parser.CompiledExpression;
import com.ca.BrightStor.SQL.Parser.JoinElement;
import com.ca.BrightStor.SQL.Parser.ParseException;
import com.ca.BrightStor.SQL.Parser.SQL.SqlGrammar;
import com.ca.BrightStor.SQL.Parser.SelectStatement;
import com.ca.BrightStor.SQL.Parser.SortOrder;
import com.ca.brightstor.arcserve.management.exception.ManagementException;
import com.ca.brightstor.arcserve.management.exception.ProviderException;
import com.ca.brightstor.arcserve.management.provider.IDataProvider;
import com.ca.brightstor.arcserve.management.provider.resolver.IQueryResolver;
import com.ca.brightstor.arcserve.management.xml.XMLProviderMetaData;
import com.ca.brightstor.arcserve.xmlmanagementprovider.socket.SocketAbstractQueryResolver;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Base implementation of IDataProvider.
 * Queries on "_ENTITIES" and "_ATTRIBUTES" are answered from the XML-defined
 * meta data; any other select statement is passed to the query resolver(s).
 */

public class XMLDataProvider implements IDataProvider {

    /**
     * Joins an entity name to an attribute name in unified field names such as "Job.Id". Field
     * names are split at the last occurrence, so "A.B.Id" splits into entity "A.B" and attribute
     * "Id".
     */
    public static final String ENT_ATTR_SEPARATOR = ".";

    /**
     * Debug dumps of result rows in printRows are logged at Level.ALL, so they only appear when
     * this logger is set to that level.
     */
    private static final Logger logger = Logger.getLogger("XMLDataProvider");

    /** XML Defined meta data */
    private XMLProviderMetaData metadata;

    /** The query resolver dynamic calls * */
    private IQueryResolver queryResolver;

    /**
     * Matched against the "OsTypeApplied" value of primary-key constraints when a single-entity
     * schema is built, so only keys for this OS, or for no named OS, are applied.
     */
    private String backendOSName;

    /**
     * Marker that getEntityNameFromField returns for a field with no separator; unifyFieldName
     * then searches every entity's attributes for the bare name.
     */
    private static final String EMPTY_ENTITY_NAME = "";

    /**
     * The constructor.
     * @param backendOSName
     *            backend OS Name
     * @param metadata
     *            meta data created using XML
     * @param resolver
     *            implementation of a query resolver
     */
    public XMLDataProvider(String backendOSName, XMLProviderMetaData metadata,
            IQueryResolver resolver) {
        // None of the arguments is checked. The resolver maps source names to entities on every
        // path, including joined queries, where the rows themselves come from resolvers created by
        // class name.
        this.backendOSName = backendOSName;
        this.metadata = metadata;
        queryResolver = resolver;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.ca.brightstor.arcserve.management.provider.IDataProvider#executeQuery(java.lang.String)
     */
    @Override
    public SQLResult executeQuery(String query) throws ManagementException {

        // Created up front so the meta data paths, the "source not served" path and the error
        // paths all return the same kind of object.
        SQLResult sqlResult = new SQLResult();

        // Every failure, from parse errors to runtime exceptions, ends up in the returned
        // SQLResult as a message and error rather than propagating to the caller.
        try {

            // Parse the query
            SelectStatement select = SqlGrammar.parse(query);
            // The comparisons below include the surrounding double quotes, so only a source string
            // that carries the quotes reaches the meta data tables.
            String source = select.getSource();
            // Meta data queries
            if (source.compareTo("\"_ENTITIES\"") == 0) {
                // The select's limit, field list, filter and sort order are all handed to Copy,
                // which applies them to the meta data table.
                sqlResult.setValue(this.getEntities().Copy(
                        select.getLimit(),
                        select.getFields(),
                        select.getFilter(),
                        select.getSortOrder()));
                return sqlResult;
            } else if (source.compareTo("\"_ATTRIBUTES\"") == 0) {
                sqlResult.setValue(this.getAttributes().Copy(
                        select.getLimit(),
                        select.getFields(),
                        select.getFilter(),
                        select.getSortOrder()));
                return sqlResult;
            } else if (!select.isJoinedSelect()) {
                // A null entity means this resolver does not serve the source; the SQLResult is
                // then returned with no value and no error.
                String entityName = queryResolver.mapSourceToEntity(select
                        .getSource());
                if (entityName != null) {
                    // The filter fields are checked before any data is fetched, so an unknown
                    // field fails the whole query with a ManagementException, which the Throwable
                    // handler below turns into an error result.
                    validSQLField(select, entityName);
                    return this.CreateResultTable(entityName, select,
                            queryResolver);
                }

                return sqlResult;
            } else {
                // The entity resolver map from the meta data maps entity names to resolver class
                // names; getEntityResolver instantiates one resolver per joined entity from it.
                return this.CreateJoinedResultTable(select, this.metadata
                        .getEntityResolver());
            }
        } catch (ProviderException ex) {
            // A ProviderException also carries an error code into the result; any other Throwable
            // at the handler below sets only the message and the error.
            sqlResult.setMessage("Error occurs when executeQuery:" + query);
            sqlResult.setError(ex);
            sqlResult.setErrorCode(ex.getErrorCode());
            return sqlResult;
        } catch (Throwable ex) {
            sqlResult.setMessage("Error occurs when executeQuery:" + query);
            sqlResult.setError(ex);
            return sqlResult;
        }
    }

    /**
     * Checks that the left operand of each top-level filter condition names an attribute of the
     * entity, ignoring case. It returns without checking when there is no filter. It works on the
     * filter's toString text, not on the parsed expression.
     */
    private void validSQLField(SelectStatement select, String entityName)
            throws ManagementException {
        if (select.getFilter() == null) {
            return;
        }

        // Builds both a lower-cased name set for matching and a printable list such as
        // "[Id,Name,Size]" for the error message.
        String strFilter = "Entity=\"" + entityName + "\"";
        HashMap nameMap = new HashMap();
        String strInfo = "[";
        try {
            // If Select throws ParseException it is only logged at debug level. nameMap then stays
            // empty, so the first condition checked below fails the validation.
            DataRow[] attribute = metadata.getAttributes().Select(strFilter);
            for (int i = 0; i < attribute.length; i++) {
                // strInfo is just "[" (trimmed length 1) until the first name is appended, so a
                // comma goes before every name except the first.
                if (strInfo.trim().length() > 1) {
                    strInfo = strInfo + ",";
                }
                String sName = (String) attribute[i].getItem("Name");
                strInfo = strInfo + sName;
                nameMap.put(sName.toLowerCase(), "");
            }

            strInfo = strInfo + "]";
        } catch (ParseException ex) {
            // ignore
            logger.debug("Exception when select:", ex);
        }

        String filter = select.getFilter().toString();
        // Splits only at an "and" that is followed by a word and "=". For "size > 10 and name =
        // 'x'" this gives "size > 10" and "name = 'x'". In "a = 1 and b > 2" the lookahead fails,
        // so the text stays one piece and only "a" is checked.
        String[] result = filter.split("\\s+and\\s+(?=\\w+\\s*=)");
        for (int i = 0; i < result.length; i++) {
            String condition = result[i];
            // Any of "=", "<", ">" or "!" ends the key, so "size >= 10" yields the key "size ",
            // which is trimmed before matching.
            StringTokenizer token = new StringTokenizer(condition, "=<>!");
            if (token.hasMoreTokens()) {
                // The key is the text before the first comparison operator, matched trimmed and
                // lower-cased against the entity's attribute names.
                String key = token.nextToken();
                if (!nameMap.containsKey(key.toLowerCase().trim())) {
                    // The message lists the entity's known attribute names and the resolver's
                    // class name to show which provider rejected the field.
                    String errorInfo = "field mismatched:" + key
                            + "for entity " + entityName + strInfo
                            + " for provider "
                            + queryResolver.getClass().getName();
                    logger.error(errorInfo);
                    throw new ManagementException(errorInfo);
                }
            }

        }
    }

    /**
     * Create a result that holds the DataTable for the input query
     *
     * @param entityName
     *            name of the entity
     * @param select
     *            select statement
     * @param queryResolver
     *            query resolver
     * @return SQLResult holding the DataTable for the input query
     * @throws Exception
     *             if something wrong
     */
    private SQLResult CreateResultTable(String entityName,
            SelectStatement select, IQueryResolver queryResolver)
            throws Exception {

        // Create the schema of the result table
        String tblFields[] = CreateFieldsList(entityName, select.getFields(),
                select.getSortOrder());
        // The schema holds the selected fields plus any sort fields, so that sorting in Copy below
        // can read columns the caller did not select.
        DataTable resTable = this.CreateResultTableSchema(entityName, tblFields);

        // Create the AttributeGetterList
        AttributeGetterList list = AttributeGetterList.Create(
                entityName,
                this.getAttributes(),
                queryResolver.getAttributeResolverClass(entityName));

        // Compile the filter expression
        CompiledExpression filterExpr = (select.getFilter() != null) ? select
                .getFilter().Compile() : null;
        // Starts true so that, with no filter or with a resolver that already filtered, every
        // element becomes a row.
        boolean addRow = true;
        // A working copy that is counted down while rows are added. The original select.getLimit()
        // is still passed to Copy below, which applies the limit after sorting when a sort order
        // is present.
        int limit = select.getLimit();

        SQLResult sqlResult = null;
        // For socket-based resolvers the query runs while holding the lock on the resolver's
        // communication session object, so queries sharing that session are serialized. Other
        // resolvers are called without any lock.
        if (queryResolver instanceof SocketAbstractQueryResolver) {
            synchronized (((SocketAbstractQueryResolver) queryResolver).getCommSession()) {
                sqlResult = queryResolver.query(select);
            }
        } else {
            sqlResult = queryResolver.query(select);
        }
        // The resolver's result value is read as an Iterator over raw elements. The same SQLResult
        // object is returned later with its value replaced, so anything else the resolver set on
        // it is returned too.
        Iterator itRows = (Iterator) sqlResult.getValue();
        while (itRows.hasNext()) {
            Object queryElement = itRows.next();
            // Reset for each element, since the previous element's filter result must not carry
            // over.
            addRow = true;

            // Query the attribute resolver
            AttributeResolver attResolver = new AttributeResolver(list,
                    queryElement);

            // Filter the data
            if (filterExpr != null && !queryResolver.isSetFiltered()) {
                // The filter is evaluated here only when the resolver reports it has not applied
                // the filter itself. The expression reads each symbol's value through the
                // attribute resolver built for the current element.
                filterExpr.setSymbolResolver(attResolver);
                // The expression result is cast to Boolean. A non-boolean result throws
                // ClassCastException, which executeQuery reports as an error.
                addRow = ((Boolean) filterExpr.evaluate()).booleanValue();
            }

            if (addRow) {
                // Without a sort order the limit can be applied early
                if (select.getSortOrder() == null && limit-- == 0) {
                    // limit is compared before it is decremented. With limit 2, the first match
                    // turns 2 into 1, the second turns 1 into 0, and the third sees 0 and breaks,
                    // so two rows are kept. A limit of 0 keeps no rows, and a negative limit never
                    // reaches zero, so it never breaks here.
                    break;
                }

                // Create a new row of data
                DataRow resRow = resTable.NewRow();

                // Each column is filled by asking the attribute resolver for the value by field
                // name, in the same order as the schema.
                for (int j = 0; j < tblFields.length; j++) {
                    // Query for the attribute value
                    resRow.setItem(tblFields[j], attResolver
                            .getValue(tblFields[j]));
                }
                // Add the row of data
                resTable.getRows().Add(resRow);
            }
        }

        // Commits the added rows before the table is copied.
        resTable.AcceptChanges();

        // The final projection uses only the selected fields, with no sort fields, so sort-only
        // columns added to the schema are dropped by Copy.
        String[] selFields = CreateFieldsList(entityName, select.getFields(),
                null);
        printRows(resTable);
        // The filter is passed as null because matching rows were already chosen above. Limit and
        // sort order are applied here, with sorting done before the limit.
        sqlResult.setValue(resTable.Copy(select.getLimit(), // LIMIT
                selFields, // FIELDS
                null, // FILTER
                select.getSortOrder()));// SORT ORDER
        return sqlResult;
    }

    /**
     * Logs every cell followed by a tab, a newline per row, and finally the row count, all at
     * Level.ALL.
     */
    private void printRows(DataTable table) {
        for (int i = 0; i < table.getRows().getCount(); i++) {
            for (int j = 0; j < table.getColumns().getCount(); j++) {
                logger.log(Level.ALL, table.getRows().getItem(i).getItem(j)
                        + "\t");
            }
            logger.log(Level.ALL, "\n");
        }
        logger.log(Level.ALL, table.getRows().getCount() + " file(s) selected");
    }

    /**
     * Create the table structure of a result table
     *
     * @param entityName
     *            Entity name
     * @param fields
     *            array of fields
     * @return DataTable (schema)
     * @throws ParseException
     */
    private DataTable CreateResultTableSchema(String entityName, String[] fields)
            throws ParseException {

        // Create the result table
        DataTable resTable = new DataTable(entityName);

        // Common string
        String entityCondition = "Entity=\"" + entityName + "\"";

        // Add the columns for every field
        for (int i = 0; i < fields.length; i++) {
            // The search criteria
            String entAttCondition = entityCondition + " and Name=\""
                    + fields[i] + "\"";
            // Get the attributes that is Matching the criteria
            DataRow attribute = this.getAttributes().Select(entAttCondition)[0];

            // Takes the first attribute row for the entity and field. A field with no attribute
            // row makes the [0] index throw, which executeQuery reports as an error. The column
            // type is read from the attribute's "Type" item as a Class.
            DataColumn dc = new DataColumn(fields[i], (Class) attribute
                    .getItem("Type"));
            // check column's auto increment step
            int autoIncSeed = ((Integer) attribute
                    .getItem("AutoIncrementSeed"))
                    .intValue();
            // Seed and step are read as Integer from the meta data, so the attribute rows must
            // hold non-null Integer values here.
            int autoIncStep = ((Integer) attribute
                    .getItem("AutoIncrementStep"))
                    .intValue();
            // Nullability and the default value are copied straight from the attribute row.
            dc.setAllowDBNull((Boolean) attribute.getItem("AllowNull"));
            dc.setDefaultValue(attribute.getItem("DefaultValue"));
            // Auto-increment is switched on only for a positive step; with a step of zero or less
            // the seed is ignored.
            if (autoIncStep > 0) {
                dc.setAutoIncrement(true);
                dc.setAutoIncrementSeed(autoIncSeed);
                dc.setAutoIncrementStep(autoIncStep);
            }

            resTable.getColumns().Add(dc);
        }

        // Set constraints
        String consAttCondition = "Constraints=\"" + entityName + "\""
                + " and Type=\"PrimaryKey\"";
        // Collects the primary-key columns declared for this entity in the constraints meta data,
        // in the order the constraint rows are returned.
        List l = new ArrayList();
        DataRow[] rows = metadata.getConstraintsAttributes().Select(
                consAttCondition);
        for (int i = 0; i < rows.length; i++) {
            String columnName = (String) rows[i].getItem("Column");
            // check if it belong to backend OS running
            String osType = (String) rows[i].getItem("OsTypeApplied");

            // A primary-key constraint applies when it names no OS type, or names the backend OS
            // this provider was built with. A key column left out of the result is not part of
            // the result's key.
            if (osType == null || osType.equals("")
                    || osType.equals(backendOSName)) {
                DataColumn col = resTable.getColumns().getItem(columnName);
                if (col != null) {
                    l.add(col);
                }
            }
        }

        // A key is set only when at least one constraint column is present in the result. Two or
        // more columns form a composite key.
        if (l.size() > 0) {
            DataColumn[] cols = (DataColumn[]) l.toArray(new DataColumn[0]);
            resTable.setPrimaryKey(cols);
        }

        return resTable;
    }

    /**
     * Create the list of fields for the result table(s)
     *
     * @param entityName
     *            Entity name
     * @param selectedFields
     *            array of fields
     * @param so
     *            array of sort order
     * @return array of fields
     * @throws ParseException
     */
    private String[] CreateFieldsList(String entityName,
            String[] selectedFields, SortOrder so) throws ParseException {

        // With fields selected, the selected names come first in their order, followed by sort
        // names not already selected (matched with exact, case-sensitive equals). For SELECT Name,
        // Size ORDER BY Date, Name the result is [Name, Size, Date]. An empty selection yields
        // every attribute of the entity in meta data order, and sort names are not added.
        int selFields = selectedFields.length;
        int soFields = so != null ? so.getSortElements().length : 0;

        Vector fields = new Vector();
        String entityCondition;
        if (selFields != 0) {
            // Copy the selected fields
            for (int i = 0; i < selFields; i++) {
                fields.add(selectedFields[i]);
            }
            // Add any sort fields that is not part of the selected fields
            for (int i = 0; i < soFields; i++) {
                String seName = so.getSortElements()[i].getName();
                boolean found = false;
                for (int j = 0; j < selFields; j++) {
                    if (selectedFields[j].equals(seName)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    fields.add(seName);
                }
            }
        } else {
            // Add all the entity's fields
            entityCondition = "Entity=\"" + entityName + "\"";

            DataRow[] attributes = getAttributes().Select(entityCondition);

            for (int i = 0; i < attributes.length; i++) {
                fields.add(attributes[i].getItem("Name"));
            }
        }
        // The Vector may hold the raw "Name" items from the meta data; toArray into String[]
        // requires them all to be Strings.
        return (String[]) fields.toArray(new String[0]);
    }

    /**
     * Create a DataTable that joint the results from multiple datatables
     *
     * @param select
     *            select statement
     * @param queryResolvers
     *            query resolvers
     * @return DataTable that joint the results from multiple datatables
     * @throws Exception
     *             if something wrong
     */
    private SQLResult CreateJoinedResultTable(
            SelectStatement select,
            Map queryResolvers) throws Exception {

        // Index 0 is the main source and each following index is a join source in join order.
        // tmpTables uses the same indexes, so joins[i - 1] joins entity i onto the tables before
        // it.
        String[] entities = this.CreateEntitiesList(select, queryResolvers);//the entity name of all the selected source and join source
        // Maps each alias written in the query to the entity of its source; sources without an
        // alias have no entry.
        Map aliases = this.CreateEntitiesAliaseMap(select, queryResolvers);//the entity name of aliase map

        DataTable[] tmpTables = new DataTable[entities.length];

        // Create results for one table
        for (int i = 0; i < entities.length; i++) {

            // Create the schema of the result table
            String[] fields = this.CreateFullFieldsList(entities[i]);
            // Each per-entity table holds every attribute of that entity under its unified name,
            // for example "Job.Id", so columns from different entities never clash after joining.
            tmpTables[i] = this.CreateFullResultTableSchema(entities[i], fields);

            // Resolve the entity
            IQueryResolver queryResolver = this.getEntityResolver(entities[i],
                    queryResolvers);

            // Create the AttributeGetterList
            AttributeGetterList list = AttributeGetterList.Create(
                    entities[i],
                    this.getAttributes(),
                    queryResolver.getAttributeResolverClass(entities[i]));

            // Query the data
            SQLResult sqlResult = queryResolver.query(select);

            // Each per-entity resolver receives the whole joined select. Every element it returns
            // becomes a row; no filter or limit is applied at this stage.
            Iterator itRows = (Iterator) sqlResult.getValue();
            while (itRows.hasNext()) {

                // Query the attribute resolver
                Object queryElement = itRows.next();
                AttributeResolver attResolver = new AttributeResolver(list,
                        queryElement);

                // Create a new row of data
                DataRow resRow = tmpTables[i].NewRow();

                // The resolver knows attributes only by their plain names, so "Job.Id" is reduced
                // to "Id" for the lookup while the column keeps the unified name.
                for (int j = 0; j < fields.length; j++) {
                    // Query for the attribute value
                    resRow.setItem(fields[j], attResolver
                            .getValue(this
                                    .getFieldNameFromUnifiedField(fields[j])));
                }
                // Add the row of data
                tmpTables[i].getRows().Add(resRow);
            }

            // Reset changes
            tmpTables[i].AcceptChanges();
        }

        // Join results for all tables.
        DataTable jointDataTable = tmpTables[0];
        // Folds the tables from left to right. With entities A, B and C, A and B are joined first
        // using joins[0], and that result is then joined with C using joins[1].
        for (int i = 1; i < tmpTables.length; i++) {
            jointDataTable = this.join(jointDataTable, tmpTables[i], select.getJoins()[i - 1], entities, aliases, i);
        }
        // Filter the data
        CompiledExpression filterExpr = (select.getFilter() != null) ?
                select.getFilter().Compile() : null;
        // Filled once from the first row and reused for all later rows, since the filter's symbols
        // do not change.
        String[] symbolKeys = null;

        // Iterate over all rows
        DataRowCollection rows = jointDataTable.getRows();
        for (int i = 0; i < rows.getCount(); i++) {
            boolean addRow = true;
            DataRow dataRow = rows.getItem(i);

            if (filterExpr != null) {

                if (symbolKeys == null) {
                    symbolKeys = (String[]) filterExpr.getSymbolMap().keySet()
                            .toArray(new String[0]);
                }
                if (symbolKeys != null) {
                    for (int j = 0; j < symbolKeys.length; j++) {
                        try {
                            // Symbols such as "j.Id" or a bare "Id" are turned into unified column
                            // names. An unknown or ambiguous name throws ParseException, and that
                            // symbol is left without a new value.
                            String unifiedField = this.unifyFieldName(symbolKeys[j], entities, aliases);
                            Object value = dataRow.getItem(unifiedField);
                            filterExpr.setValue(symbolKeys[j], value);
                        } catch (ParseException ex) {
                            // NULL value
                        }
                    }
                }
                // The WHERE filter is applied to the joined rows here; the ON conditions were
                // already applied inside the join methods.
                addRow = ((Boolean) filterExpr.evaluate()).booleanValue();
            }

            if (!addRow) {
                jointDataTable.getRows().RemoveAt(i);
            }
        }

        // Reset changes
        jointDataTable.AcceptChanges();
        // Selected names, which may be bare, qualified or aliased, are unified to column names. An
        // empty selection gives all columns of all entities.
        String[] selFields = this.CreateFieldsList(entities,
                aliases,
                select.getFields(), null);
        SQLResult sqlResult = new SQLResult();
        // The alias map is passed to Copy along with the limit, fields and sort order; the filter
        // is null because rows were removed above.
        sqlResult.setValue(jointDataTable.Copy(select.getLimit(),
                // LIMIT
                selFields, // FIELDS
                null, // FILTER
                select.getSortOrder(),
                aliases)); // SORT ORDER
        return sqlResult;
    }

    private DataTable join(
            DataTable t1,
            DataTable t2,
            JoinElement joinElement,
            String[] entities,
            Map aliases,
            int index) throws Exception {

        // 0: inner, 1: left, 2: right, 3: cross
        if (joinElement.getType() == 0) {
            return this.innerJoin(t1, t2, joinElement, entities, aliases, index);

        } else if (joinElement.getType() == 1) {
            return this.outerJoin(t1, t2, joinElement, entities, aliases, index, true);

        } else if (joinElement.getType() == 2) {
            // A right join swaps the tables, so the new right-hand table becomes the preserved
            // side. isLeftJoin=false tells outerJoin that the accumulated table's columns still
            // come first in the layout.
            return this.outerJoin(t2, t1, joinElement, entities, aliases, index, false);

        } else if (joinElement.getType() == 3) {
            return this.crossJoin(t1, t2, joinElement, entities, aliases, index);
        }

        // Any type code other than 0 to 3 yields null instead of a table.
        return null;
    }

    private DataTable innerJoin(
            DataTable t1,
            DataTable t2,
            JoinElement joinElement,
            String[] entities,
            Map aliases,
            int index) throws Exception {

        // The result layout is the full field lists of entities 0 to index concatenated in order.
        // For index 2 that is all of A's columns, then B's, then C's, so the accumulated t1
        // columns come first and the new entity's columns last.
        String[] tmpEntities = new String[index + 1];
        String[] tblFields = new String[0];

        for (int i = 0; i < index + 1; i++) {
            tmpEntities[i] = entities[i];
            String[] tmpFields = this.CreateFullFieldsList(tmpEntities[i]);

            String[] tmp = new String[tblFields.length + tmpFields.length];

            for (int oldF = 0; oldF < tblFields.length; oldF++) {
                tmp[oldF] = tblFields[oldF];
            }
            for (int newF = 0; newF < tmpFields.length; newF++) {
                tmp[newF + tblFields.length] = tmpFields[newF];
            }
            tblFields = tmp;
        }

        // Create a temporary result DataTable
        DataTable resTable = this.CreateResultTableSchema(tmpEntities, tblFields);

        // Filter the data
        CompiledExpression filterExpr = joinElement.getFilter().Compile();

        // The ON condition comes from the join element. Every pair of rows is tested, so the work
        // grows as rows1 × rows2.
        if (filterExpr != null) {
            String[] symbolKeys = (String[]) filterExpr.getSymbolMap().keySet()
                    .toArray(new String[0]);

            DataRowCollection rows1 = t1.getRows();
            DataRowCollection rows2 = t2.getRows();

            // Iterate over all rows
            for (int i = 0; i < rows1.getCount(); i++) {

                DataRow dataRow1 = rows1.getItem(i);

                for (int k = 0; k < rows2.getCount(); k++) {

                    DataRow dataRow2 = rows2.getItem(k);

                    // Each symbol is unified against all of the query's entities. Its value comes
                    // from the right row when its entity is the join source's entity, and from the
                    // accumulated left row otherwise. For "ON a.Id = b.JobId" with join source b,
                    // b.JobId is read from dataRow2 and a.Id from dataRow1.
                    if (symbolKeys != null) {
                        for (int j = 0; j < symbolKeys.length; j++) {
                            try {
                                String unifiedField = this.unifyFieldName(
                                        symbolKeys[j], entities, aliases);
                                String entityName = this
                                        .getEntityNameFromUnifiedField(unifiedField);
                                Object value = null;
                                // The join source is mapped through the resolver in the same way
                                // as the field prefixes, so both sides of the comparison are
                                // entity names.
                                if (entityName.equals(getEntityName(joinElement.getSource()))) {
                                    value = dataRow2.getItem(unifiedField);
                                } else {
                                    value = dataRow1.getItem(unifiedField);
                                }
                                filterExpr.setValue(symbolKeys[j], value);
                            } catch (ParseException ex) {
                                // NULL value
                            }
                        }
                    }
                    boolean addRow = ((Boolean) filterExpr.evaluate()).booleanValue();

                    if (addRow) {
                        // Create a new row of data
                        DataRow resRow = resTable.NewRow();

                        for (int j = 0; j < tblFields.length; j++) {
                            // Query for the attribute value
                            Object value = null;
                            // Positions below t1's column count belong to the left row and the
                            // rest to the right row; this relies on the concatenated field order
                            // built above.
                            if (j < t1.getColumns().getCount()) {
                                value = dataRow1.getItem(tblFields[j]);

                            } else {
                                value = dataRow2.getItem(tblFields[j]);
                            }
                            resRow.setItem(tblFields[j], value);
                        }
                        // Add the row of data
                        resTable.getRows().Add(resRow);
                    }
                }// END for k
            }// END for i;
        }

        // Reset changes
        resTable.AcceptChanges();
        return resTable;
    }

    private DataTable outerJoin(
            DataTable t1,
            DataTable t2,
            JoinElement joinElement,
            String[] entities,
            Map aliases,
            int index, boolean isLeftJoin) throws Exception {

        // Fields are laid out exactly as in innerJoin, with the accumulated entities' columns
        // first. This layout holds for both directions, and the column reads below switch tables
        // to match it.
        String[] tmpEntities = new String[index + 1];
        String[] tblFields = new String[0];

        for (int i = 0; i < index + 1; i++) {
            tmpEntities[i] = entities[i];
            String[] tmpFields = this.CreateFullFieldsList(tmpEntities[i]);

            String[] tmp = new String[tblFields.length + tmpFields.length];

            for (int oldF = 0; oldF < tblFields.length; oldF++) {
                tmp[oldF] = tblFields[oldF];
            }
            for (int newF = 0; newF < tmpFields.length; newF++) {
                tmp[newF + tblFields.length] = tmpFields[newF];
            }
            tblFields = tmp;
        }

        // Create a temporary result DataTable
        DataTable resTable = this.CreateResultTableSchema(tmpEntities, tblFields);

        // Filter the data
        CompiledExpression filterExpr = joinElement.getFilter().Compile();

        if (filterExpr != null) {
            String[] symbolKeys = (String[]) filterExpr.getSymbolMap().keySet()
                    .toArray(new String[0]);
            DataRowCollection rows1 = t1.getRows();
            DataRowCollection rows2 = t2.getRows();

            // Iterate over all rows
            for (int i = 0; i < rows1.getCount(); i++) {

                DataRow dataRow1 = rows1.getItem(i);

                // Stays false when t2 has no rows or no row matches, which sends the preserved row
                // to the padding branch below.
                boolean addRow = false;

                // One result row is prepared per preserved row, before scanning the other side for
                // a match.
                DataRow resRow = resTable.NewRow();

                for (int k = 0; k < rows2.getCount(); k++) {

                    DataRow dataRow2 = rows2.getItem(k);

                    if (symbolKeys != null) {
                        for (int j = 0; j < symbolKeys.length; j++) {
                            try {
                                String unifiedField = this.unifyFieldName(
                                        symbolKeys[j], entities, aliases);
                                String entityName = this
                                        .getEntityNameFromUnifiedField(unifiedField);
                                Object value = null;
                                // The join source's table is dataRow2 in a left join. In a right
                                // join the tables were swapped, so the join source's row is
                                // dataRow1.
                                if (entityName.equals(getEntityName(joinElement.getSource()))) {
                                    value = isLeftJoin ? dataRow2.getItem(unifiedField) : dataRow1.getItem(unifiedField);
                                } else {
                                    value = isLeftJoin ? dataRow1.getItem(unifiedField) : dataRow2.getItem(unifiedField);
                                }
                                filterExpr.setValue(symbolKeys[j], value);
                            } catch (ParseException ex) {
                                // NULL value
                            }
                        }
                    }
                    // After the loop, addRow still holds the last evaluation. It is true only when
                    // a match broke out of the loop.
                    addRow = ((Boolean) filterExpr.evaluate()).booleanValue();
                    if (!addRow) {
                        continue;
                    }

                    // Fill the row of data; the left side's columns come first
                    for (int j = 0; j < tblFields.length; j++) {
                        // Query for the attribute value
                        Object value = null;
                        // In a left join, t1 is the accumulated table and its columns come first.
                        // In a right join the accumulated table is t2, so its column count marks
                        // where the preserved side's columns begin.
                        if (j < (isLeftJoin ? t1 : t2).getColumns().getCount()) {
                            value = isLeftJoin ? dataRow1.getItem(tblFields[j]) : dataRow2.getItem(tblFields[j]);
                        } else {
                            value = isLeftJoin ? dataRow2.getItem(tblFields[j]) : dataRow1.getItem(tblFields[j]);
                        }
                        resRow.setItem(tblFields[j], value);
                    }
                    // Add the row of data; only the first match is taken
                    resTable.getRows().Add(resRow);
                    break;
                } // END rows2 for loop

                // Handle outer join
                if (!addRow) {
                    // For an unmatched preserved row only its own columns are filled, and the
                    // other side's columns are left null. A left join fills positions below t1's
                    // column count; a right join fills positions from t2's column count onward,
                    // which hold the right-hand entity's columns.
                    for (int j = 0; j < tblFields.length; j++) {
                        // Query for the attribute value
                        Object value = null;
                        if (isLeftJoin) {
                            if (j < t1.getColumns().getCount()) {
                                value = dataRow1.getItem(tblFields[j]);
                            }
                        } else {
                            if (j >= t2.getColumns().getCount()) {
                                value = dataRow1.getItem(tblFields[j]);
                            }
                        }
                        resRow.setItem(tblFields[j], value);
                    }
                    // Add the row of data
                    resTable.getRows().Add(resRow);
                }


            }// END rows1 for loop
        }

        // Reset changes
        resTable.AcceptChanges();
        return resTable;
    }

    private DataTable crossJoin(
            DataTable t1,
            DataTable t2,
            JoinElement joinElement,
            String[] entities,
            Map aliases,
            int index) throws Exception {

        // Uses the same accumulated column layout as the other joins. No condition is evaluated,
        // so every pair of rows is combined: 3 left rows and 4 right rows give 12 rows.
        String[] tmpEntities = new String[index + 1];
        String[] tblFields = new String[0];
        for (int i = 0; i < index + 1; i++) {
            tmpEntities[i] = entities[i];
            String[] tmpFields = this.CreateFullFieldsList(tmpEntities[i]);

            String[] tmp = new String[tblFields.length + tmpFields.length];

            for (int oldF = 0; oldF < tblFields.length; oldF++) {
                tmp[oldF] = tblFields[oldF];
            }
            for (int newF = 0; newF < tmpFields.length; newF++) {
                tmp[newF + tblFields.length] = tmpFields[newF];
            }
            tblFields = tmp;
        }

        // Create a temporary result DataTable
        DataTable resTable = this.CreateResultTableSchema(tmpEntities, tblFields);

        // The left row's values fill the first t1-column-count positions, and the right row fills
        // the rest.
        DataRowCollection rows1 = t1.getRows();
        DataRowCollection rows2 = t2.getRows();

        // Iterate over all rows
        for (int i = 0; i < rows1.getCount(); i++) {

            DataRow dataRow1 = rows1.getItem(i);

            for (int k = 0; k < rows2.getCount(); k++) {

                DataRow dataRow2 = rows2.getItem(k);

                // Create a new row of data
                DataRow resRow = resTable.NewRow();

                for (int j = 0; j < tblFields.length; j++) {
                    // Query for the attribute value
                    Object value = null;
                    if (j < t1.getColumns().getCount()) {
                        value = dataRow1.getItem(tblFields[j]);

                    } else {
                        value = dataRow2.getItem(tblFields[j]);
                    }
                    resRow.setItem(tblFields[j], value);
                }
                // Add the row of data
                resTable.getRows().Add(resRow);
            }
        }

        // Reset changes
        resTable.AcceptChanges();
        return resTable;
    }

    /**
     * Create the table structure of a result joint table
     *
     * @param entities
     *            Entity name
     * @param fields
     *            array of fields
     * @return DataTable (schema)
     * @throws ParseException
     * @throws Exception
     */
    private DataTable CreateResultTableSchema(String[] entities, String[] fields)
            throws ParseException, Exception {

        // Names the table after its entities. For [A, B, C] the loop appends "A," and the tail
        // appends "B and C", giving "Joint table by A,B and C". Callers always pass at least two
        // entities, since index is at least 1.
        StringBuffer buf = new StringBuffer("Joint table by ");
        int len = entities.length;
        for (int i = 0; i < len - 2; i++) {
            buf.append(entities[i]).append(",");
        }
        buf.append(entities[len - 2]).append(" and ").append(
                entities[len - 1]);

        // Create the result table
        DataTable resTable = new DataTable(buf.toString());
        // Add the columns for every field
        for (int i = 0; i < fields.length; i++) {

            // Each column's entity is taken from its unified name, so one table can mix attributes
            // of several entities. Unlike the single-entity schema, no primary key is set here.
            String entityName = this.getEntityNameFromUnifiedField(fields[i]);
            // Common string
            String entityCondition = "Entity=\"" + entityName + "\"";
            // Strips the "Entity." prefix to find the attribute row, while the column keeps its
            // unified name.
            String fieldName = fields[i].substring((entityName + ENT_ATTR_SEPARATOR).length());
            // The search criteria
            String entAttCondition = entityCondition + " and Name=\"" + fieldName + "\"";
            // Get the attributes that is Matching the criteria
            DataRow attribute = this.getAttributes().Select(entAttCondition)[0];

            DataColumn dc = new DataColumn(fields[i], (Class) attribute
                    .getItem("Type"));
            // check column's auto increment step
            int autoIncSeed = ((Integer) attribute
                    .getItem("AutoIncrementSeed"))
                    .intValue();
            int autoIncStep = ((Integer) attribute
                    .getItem("AutoIncrementStep"))
                    .intValue();
            dc.setAllowDBNull((Boolean) attribute.getItem("AllowNull"));
            dc.setDefaultValue(attribute.getItem("DefaultValue"));
            if (autoIncStep > 0) {
                dc.setAutoIncrement(true);
                dc.setAutoIncrementSeed(autoIncSeed);
                dc.setAutoIncrementStep(autoIncStep);
            }

            resTable.getColumns().Add(dc);
        }

        return resTable;
    }

    /**
     * Create the table structure of a full joint table
     *
     * @param entityName
     *            Entity name
     * @param fields
     *            array of fields
     * @return DataTable (schema)
     * @throws ParseException
     */
    private DataTable CreateFullResultTableSchema(String entityName, String[] fields)
            throws ParseException {

        // Create the result table
        DataTable resTable = new DataTable(entityName);
        // Add the columns for every field
        for (int i = 0; i < fields.length; i++) {

            // Common string
            String entityCondition = "Entity=\"" + entityName + "\"";
            // Assumes each field starts with this entity's name plus the separator, as the output
            // of CreateFullFieldsList does. The rest of the name is the attribute looked up in the
            // meta data.
            String fieldName = fields[i].substring((entityName + ENT_ATTR_SEPARATOR).length());
            // The search criteria
            String entAttCondition = entityCondition + " and Name=\"" + fieldName + "\"";
            // Get the attributes that is Matching the criteria
            DataRow attribute = this.getAttributes().Select(entAttCondition)[0];

            DataColumn dc = new DataColumn(fields[i], (Class) attribute
                    .getItem("Type"));
            // check column's auto increment step
            int autoIncSeed = ((Integer) attribute
                    .getItem("AutoIncrementSeed"))
                    .intValue();
            int autoIncStep = ((Integer) attribute
                    .getItem("AutoIncrementStep"))
                    .intValue();
            dc.setAllowDBNull((Boolean) attribute.getItem("AllowNull"));
            dc.setDefaultValue(attribute.getItem("DefaultValue"));
            if (autoIncStep > 0) {
                dc.setAutoIncrement(true);
                dc.setAutoIncrementSeed(autoIncSeed);
                dc.setAutoIncrementStep(autoIncStep);
            }

            resTable.getColumns().Add(dc);
        }

        return resTable;
    }

    /**
     * Create the list of fields for the result joint table(s)
     *
     * @param entities
     *            Entity names
     * @param aliases
     *            map of aliases to entity names
     * @param selectedFields
     *            array of fields
     * @param so
     *            array of sort order
     * @return array of fields
     * @throws ParseException
     * @throws Exception
     */
    private String[] CreateFieldsList(
            String[] entities,
            Map aliases,
            String[] selectedFields,
            SortOrder so) throws ParseException, Exception {
        // Selected names are unified first, then sort names not already present are added,
        // compared on their unified form. With no selection, every attribute of every entity is
        // listed as "Entity.Name", entity by entity.
        int selFields = selectedFields.length;
        int soFields = so != null ? so.getSortElements().length : 0;

        List fields = new ArrayList();

        if (selFields != 0) {
            // Copy the selected fields
            for (int i = 0; i < selFields; i++) {
                fields.add(this.unifyFieldName(selectedFields[i], entities, aliases));
            }
            // Add any sort fields that is not part of the selected fields
            for (int i = 0; i < soFields; i++) {
                String seName = this.unifyFieldName(so.getSortElements()[i].getName(), entities, aliases);
                if (!fields.contains(seName)) {
                    fields.add(seName);
                }
            }
        } else {
            // Add all the entity's fields
            for (int entIndex = 0; entIndex < entities.length; entIndex++) {
                String entityName = entities[entIndex];
                String entityCondition = "Entity=\"" + entityName + "\"";
                DataRow[] attributes = getAttributes().Select(entityCondition);

                for (int i = 0; i < attributes.length; i++) {
                    fields.add(entityName + ENT_ATTR_SEPARATOR + attributes[i].getItem("Name"));
                }
            }
        }
        return (String[]) fields.toArray(new String[0]);
    }

    /**
     * Lists every attribute of one entity in unified form. An entity "Job" with attributes Id and
     * Name gives ["Job.Id", "Job.Name"].
     */
    private String[] CreateFullFieldsList(String entityName)
            throws ParseException {

        List fields = new ArrayList();

        // Add all the entity's fields
        String entityCondition = "Entity=\"" + entityName + "\"";
        DataRow[] attributes = this.getAttributes().Select(entityCondition);

        for (int i = 0; i < attributes.length; i++) {
            fields.add(entityName + ENT_ATTR_SEPARATOR + attributes[i].getItem("Name"));
        }
        return (String[]) fields.toArray(new String[0]);
    }

    /**
     * Turns a field reference into "Entity.Attribute". A bare name must match an attribute of
     * exactly one of the query's entities. A qualified name's prefix is mapped through the
     * resolver and must then be one of the entities or a key of the alias map. An alias is
     * replaced by its entity before the attribute is checked. Each failure throws ParseException.
     */
    private String unifyFieldName(
            String fieldName,
            String[] entities,
            Map aliases) throws ParseException, Exception {

        String entityName = this.getEntityNameFromField(fieldName);

        if (entityName.equals(EMPTY_ENTITY_NAME)) {
            String fieldCondition = "Name=\"" + fieldName + "\"";
            // Searches the attributes of all entities in the meta data; membership in the query's
            // entities is checked below.
            DataRow[] attributes = this.getAttributes().Select(fieldCondition);

            if (attributes == null || attributes.length == 0) {
                throw new ParseException("The specified filed name:"
                        + fieldName + " could not be found.");
            } else {
                int matchingCount = 0;

                for (int i = 0; i < attributes.length; i++) {
                    String entName = (String) attributes[i].getItem("Entity");
                    for (int j = 0; j < entities.length; j++) {
                        if (entName.equals(entities[j])) {
                            entityName = entName;
                            // Counts matching attribute rows, at most one per row. "Id" defined
                            // for both Job and Node, with both in the query, gives 2 and the
                            // ambiguity error; with only Job in the query it gives 1 and "Job.Id".
                            matchingCount++;
                            break;
                        }
                    }
                }

                if (matchingCount == 0) {
                    throw new ParseException("The specified filed name:"
                            + fieldName
                            + " could not be found in the selection source(s).");
                } else if (matchingCount == 1) {
                    return entityName + ENT_ATTR_SEPARATOR + fieldName;
                } else {
                    throw new ParseException("The specified filed name:"
                            + fieldName
                            + " could not be mapped to an unique entity.");
                }
            }
        } else {
            boolean validEntity = false;
            for (int j = 0; j < entities.length; j++) {
                if (entityName.equals(entities[j])) {
                    validEntity = true;
                    break;
                }
            }

            boolean isAliase = false;
            // An alias key also counts as valid; its entity is substituted below before the
            // attribute is looked up.
            if (aliases.containsKey(entityName)) {
                validEntity = true;
                isAliase = true;
            }

            if (!validEntity) {
                throw new ParseException("The specified filed name:" + fieldName
                        + " could not be found in the selection source(s).");
            } else {
                String pureFieldName = fieldName.substring((entityName + ENT_ATTR_SEPARATOR).length());
                if (isAliase) {
                    entityName = (String) aliases.get(entityName);
                }
                String searchCondition = "Entity=\"" + entityName + "\""
                        + " and Name=\"" + pureFieldName + "\"";

                DataRow[] attributes = this.getAttributes().Select(searchCondition);

                // The attribute must exist for the resolved entity, so a valid prefix with an
                // unknown attribute still fails.
                if (attributes == null || attributes.length == 0) {
                    throw new ParseException("The specified filed name:"
                            + fieldName + " could not be found.");
                } else {
                    return entityName + ENT_ATTR_SEPARATOR + pureFieldName;
                }
            }
        }
    }

    /**
     * Takes the text before the last separator, wraps it in double quotes like a parsed source
     * name, and maps it through the resolver. "j.Id" is resolved with the source "\"j\"". A name
     * with no separator returns the empty marker.
     */
    private String getEntityNameFromField(String fieldName) throws Exception {
        int entAttrSeparatorIndex = fieldName.lastIndexOf(ENT_ATTR_SEPARATOR);

        if (entAttrSeparatorIndex == -1) {
            return EMPTY_ENTITY_NAME;
        }

        String entityName = fieldName.substring(0, entAttrSeparatorIndex);
        return getEntityName("\"" + entityName + "\"");
    }

    /**
     * Expects a name already in unified form; a name without a separator throws a plain Exception.
     * "A.B.Id" gives "A.B".
     */
    private String getEntityNameFromUnifiedField(String fieldName) throws Exception {
        int entAttrSeparatorIndex = fieldName.lastIndexOf(ENT_ATTR_SEPARATOR);

        if (entAttrSeparatorIndex == -1) {
            throw new Exception("The field name \"" + fieldName + "\" is not normalized.");
        }

        return fieldName.substring(0, entAttrSeparatorIndex);
    }

    /**
     * Returns the text after the last separator, so "Job.Id" gives "Id".
     */
    private String getFieldNameFromUnifiedField(String fieldName)
            throws Exception {
        int entAttrSeparatorIndex = fieldName.lastIndexOf(ENT_ATTR_SEPARATOR);

        if (entAttrSeparatorIndex == -1) {
            throw new Exception("The field name \"" + fieldName + "\" is not normalized.");
        }
        return fieldName.substring(entAttrSeparatorIndex + ENT_ATTR_SEPARATOR.length());
    }

    /**
     * Returns the main source's entity followed by each join source's entity, in join order. This
     * order sets the table indexes and column layout used in CreateJoinedResultTable.
     */
    private String[] CreateEntitiesList(SelectStatement select,
            Map queryResolvers) throws Exception {

        List list = new ArrayList();

        // Errors are logged and thrown, so the list always has one entity per source.
        try {
            String firstSource = select.getSource();
            list.add(this.getEntityName(firstSource));

            // Add the entity of every join source
            JoinElement[] joins = select.getJoins();

            for (int i = 0; i < joins.length; i++) {
                JoinElement join = joins[i];
                String source = join.getSource();
                list.add(this.getEntityName(source));
            }
        } catch (Exception ex) {
            logger.error("CreateEntitiesList", ex);
            logger.log(Level.ALL, "unable to create entity list in the XMLDataProvider");
            // Rethrown after logging, so a source that cannot be mapped fails the joined query.
            throw ex;
        }
        return (String[]) list.toArray(new String[0]);
    }

    /**
     * Maps each alias written in the query to its source's entity. Errors are only logged, so the
     * map returned may be partial or empty.
     */
    private Map CreateEntitiesAliaseMap(SelectStatement select,
            Map queryResolvers) {

        Map aliase = new HashMap();

        try {
            if (select.getSourceAliase() != null) {
                String firstSource = select.getSource();
                aliase.put(select.getSourceAliase(),
                        this.getEntityName(firstSource));
            }

            // Add the aliases of the join sources
            JoinElement[] joins = select.getJoins();
            for (int i = 0; i < joins.length; i++) {
                JoinElement join = joins[i];

                if (join.getSourceAliase() != null) {
                    String source = join.getSource();
                    aliase.put(join.getSourceAliase(), this
                            .getEntityName(source));
                }
            }
        } catch (Exception ex) {
            // ignore
            logger.error("CreateEntitiesAliaseMap", ex);
            logger.log(Level.ALL, "unable to create entity list in the XMLDataProvider");
        }
        return aliase;
    }

    /**
     * Always uses this provider's own resolver, even for entities whose rows come from resolvers
     * created in getEntityResolver.
     */
    private String getEntityName(String sourceName) throws Exception {
        return queryResolver.mapSourceToEntity(sourceName);
    }

    /**
     * The entity must have an entry in the map, and the named class must have a public constructor
     * taking one String. A new instance, given an empty string, is created on each call.
     */
    private IQueryResolver getEntityResolver(String entityName, Map queryResolvers)
            throws Exception {
        String resolverClassName = (String) queryResolvers.get(entityName);
        Class entityClass = Class.forName(resolverClassName);
        Constructor entityClassInstanceCtor = entityClass.getConstructor(new Class[]{String.class});
        return (IQueryResolver) entityClassInstanceCtor.newInstance(new Object[]{""});
    }

    /**
     * Read from the meta data on each call; the "_ENTITIES" query copies this table.
     */
    private DataTable getEntities() {
        return this.metadata.getEntities();
    }

    /**
     * The attribute table is the source of names, types, nullability, defaults and auto-increment
     * settings for every schema built here.
     */
    private DataTable getAttributes() {
        return this.metadata.getAttributes();
    }
}
