/*
 * Reads a provider's XML definition and fills four DataTables (entities, attributes, constraint
 * groups and constraint columns), plus the resolver class names given on the root Provider
 * element. Either constructor builds the table columns first. The caller then runs load, which
 * parses the file into an XMLDocument and walks it with XPath through readEntities, readAttributes
 * and readConstraintsAttributes, or loadSAX, which streams the same file through an inline SAX
 * handler that tracks element depth. Both paths share defaultValue and the same tables, and
 * nothing clears those tables, so a second load of either kind appends rows again. When an OS name
 * was given, the root's class is loaded into entityClass; otherwise class names per platform go
 * into entityClassMap.
 */
package com.ca.brightstor.arcserve.management.xml;

import com.ca.BrightStor.DataModel.DataColumn;
import com.ca.BrightStor.DataModel.DataRow;
import com.ca.BrightStor.DataModel.DataTable;
import com.ca.brightstor.arcserve.management.exception.ManagementException;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Loads the ArcServe Management API Provider metadata. Each provider metadata
 * is a XML file that defines the entities and
 * attributes that are supported by the provider. This information is stored in
 * DataTables for later use.
 *
 * The semantics of the corresponding table set are as follows:
 * 
 * Entities - define the entities supported by the provider that only have
 * normal attributes. _Name_ : Entity name (e.g. AgentRef,
 * DBAgentRef, BackupSession) _Type_ : Entity class name (e.g.
 * Dummy.class) _Description_ : Description (e.g. null)
 * 
 * Attributes - define the attributes of each entity. _Name_
 * : Attribute name (e.g. AgentName, Computer, ComputerDomain,
 * OSType) _Entity_ : Entity name (e.g. AgentRef, DBAgentRef,
 * BackupSession) _Type_ : attribute class (e.g. java.lang.String)
 * _Expression_ : DataTable expression (e.g. null)
 * _ReadOnly_ : true/false _AutoIncrementSeed_ :
 * Sets starting value for AutoIncrement. Default is 0. _AutoIncrementStep_
 * : Sets increments for AutoIncrement. Default is 0. _AllowNull_ : true/false
 * _DefaultValue_ : Sets the default value for the column when you are creating new
 * rows. The value must match the type of the column. _Description_ :
 * Attribute description (e.g. null, static, incremental)
 *
 * 
 */
public class XMLProviderMetaData {

    /**
     * Logged under a plain string name; getQueryResolverClass is its only user in this class.
     */
    private static final Logger logger = Logger.getLogger("XMLProviderMetaData");
    /**
     * Supported platforms.
     */
    public static final String[] PLATFORMS = {"Unix", "Windows"};
    /**
     * alias to PLATFORMS[0].
     */
    public static final String UNIX = PLATFORMS[0];
    /**
     * alias to PLATFORMS[1].
     */
    public static final String WINDOWS = PLATFORMS[1];

    /**
     * _ENTITIES DataTable.
     */
    private DataTable _entities = new DataTable("_ENTITIES");
    /**
     * _CONSTRAINTS DataTable.
     */
    private DataTable _constraints = new DataTable("_CONSTRAINTS");
    /**
     * _ATTRIBUTES DataTable.
     */
    private DataTable _attributes = new DataTable("_ATTRIBUTES");
    /**
     * _CONSTRAINTS_ATTRIBUTES DataTable.
     */
    private DataTable _constraints_attributes = new DataTable("_CONSTRAINTS_ATTRIBUTES");
    /**
     * Parsed definition, set only by load through initReader, so it stays null after loadSAX
     * alone.
     */
    private XMLDocument _xmlDoc;
    /**
     * entity class.
     */
    private Class entityClass;
    /**
     * Resolver class names by platform.
     */
    private Map entityClassMap = new HashMap();
    /**
     * Resolver class names by entity name.
     */
    private HashMap entityResolver = new HashMap();
    /**
     * Set once by the constructor; read by getName and placed into error messages.
     */
    private String providerName;
    /**
     * When non-null, load and loadSAX resolve a single class into entityClass; when null, they
     * fill entityClassMap for each PLATFORMS entry instead. The value is joined with "Class" to
     * form an attribute name, so "Windows" looks for WindowsClass.
     */
    private String osName;

    /**
     * constructor.
     *
     * @param providerName providerName
     */
    public XMLProviderMetaData(String providerName) {
        this.providerName = providerName;
        // Columns must exist before any row is built, so the tables are set up here rather than in
        // load; osName stays null with this constructor.
        initTables();
    }

    /**
     * constructor.
     *
     * @param providerName providerName
     * @param os os
     */
    public XMLProviderMetaData(String providerName, String os) {
        this.providerName = providerName;
        this.osName = os;
        initTables();
    }

    /**
     * getName.
     *
     * @return providerName
     */
    public String getName() {
        return providerName;
    }

    /**
     * getDefinition.
     *
     * @return _xmlDoc
     */
    public XMLDocument getDefinition() {
        // Null until load parses a file; loadSAX never sets it.
        return _xmlDoc;
    }

    /**
     * getEntities.
     *
     * @return _entities
     */
    public DataTable getEntities() {
        return _entities;
    }

    /**
     * getAttributes.
     *
     * @return _attributes
     */
    public DataTable getAttributes() {
        return _attributes;
    }

    /**
     * getConstraints.
     *
     * @return _constraints
     */
    public DataTable getConstraints() {
        return _constraints;
    }

    /**
     * getConstraintsAttributes.
     *
     * @return _constraints_attributes
     */
    public DataTable getConstraintsAttributes() {
        return this._constraints_attributes;
    }

    /**
     * getOSName.
     *
     * @return osName
     */
    public String getOSName() {
        return osName;
    }

    /**
     * getDefaultQueryResolverClass.
     *
     * @return entityClass
     */
    public Class getDefaultQueryResolverClass() {
        // Set only when an OS name was given; with the one-argument constructor this stays null.
        return entityClass;
    }

    /**
     * getQueryResolverClass.
     *
     * @param os os name
     *
     * @return class.
     */
    public Class getQueryResolverClass(String os) {
        try {
            // The map is filled only when no OS name was given. A missing key or a platform stored
            // as null makes Class.forName throw NullPointerException, and an unknown name throws
            // ClassNotFoundException. Either way the error is logged and null is returned, so
            // callers must check for null.
            return Class.forName((String) entityClassMap.get(os));
        } catch (Exception ex) {
            logger.error("getQueryResolverClass", ex);
            return null;
        }
    }

    /**
     * getEntityResolver.
     *
     * @return entityResolver
     */
    public Map getEntityResolver() {
        // Keys are entity element names and values are class name strings, not loaded classes;
        // filled only by load, so it is empty after loadSAX alone.
        return entityResolver;
    }

    /**
     * load.
     *
     * @param absoluteFilePath file path
     *
     * @exception ManagementException management exception
     */
    public void load(final String absoluteFilePath) throws ManagementException {
        try {
            // initReader parses the whole file and fills every table before the resolver class is
            // looked up, so a bad class name still leaves the tables filled.
            initReader(new FileReader(absoluteFilePath));
            if (osName != null) {
                // For osName "Windows" this reads /Provider/@WindowsClass; a blank or missing
                // value falls back to the shared /Provider/@Class.
                String entityDefaultResolverClassName = _xmlDoc.valueOf("/Provider/@" + osName + "Class", null);
                if (entityDefaultResolverClassName == null
                        || entityDefaultResolverClassName.trim().length() == 0) {
                    entityDefaultResolverClassName = _xmlDoc.valueOf("/Provider/@Class", null);
                }
                if (entityDefaultResolverClassName == null
                        || entityDefaultResolverClassName.trim().length() == 0) {
                    // Caught by the catch below and rewrapped, so the caller sees this text inside
                    // the file-path message.
                    throw new ManagementException("Provider:" + providerName + "'s class is not defined in its xml!");
                }
                // Class.forName loads and initializes the class; an unknown name throws
                // ClassNotFoundException, which is also rewrapped below.
                entityClass = Class.forName(entityDefaultResolverClassName);
            } else {
                // Class names are only stored as strings here; getQueryResolverClass loads them
                // later.
                for (int i = 0; i < PLATFORMS.length; i++) {
                    String os = PLATFORMS[i];
                    String entityDefaultResolverClassName = _xmlDoc.valueOf("/Provider/@" + os + "Class", null);
                    if (entityDefaultResolverClassName == null
                            || entityDefaultResolverClassName.trim().length() == 0) {
                        entityDefaultResolverClassName = _xmlDoc.valueOf("/Provider/@Class", null);
                    }
                    if (entityDefaultResolverClassName != null
                            && entityDefaultResolverClassName.trim().length() != 0) {
                        entityClassMap.put(os, entityDefaultResolverClassName);
                    } else {
                        // Null is stored rather than skipping the key, so every PLATFORMS entry
                        // appears in the map.
                        entityClassMap.put(os, null);
                    }
                }
            }
        } catch (Exception ex) {
            // Only the text of ex goes into the message; the exception is not chained as a cause.
            throw new ManagementException(
                    "unable to load the provider metadata:\n" + absoluteFilePath + "\n Exception:" + ex.toString());
        }
    }

    /**
     * loadSAX.
     *
     * @param absoluteFilePath file path
     *
     * @exception ManagementException management exception
     */
    public void loadSAX(final String absoluteFilePath) throws ManagementException {
        try {
            SAXParserFactory pFactory = SAXParserFactory.newInstance();
            // no external entities in provider metadata
            pFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            pFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser parser = pFactory.newSAXParser();
            // The anonymous handler keeps its own depth counter, so the depth of an element, not
            // its name, decides what it means.
            parser.parse(new File(absoluteFilePath), new DefaultHandler() {
                        private static final int LEVEL_PROVIDER = 0;
                        private static final int LEVEL_ENTITY = 1;
                        private static final int LEVEL_ATTRIBUTE = 2;
                        // Depth of the next start tag: 0 is the root, 1 an entity or constraints
                        // group, 2 one of its attributes. Deeper elements are not recorded but
                        // still move the counter.
                        private int level = LEVEL_PROVIDER;
                        // Name written into the Entity or Constraints column of depth-2 rows;
                        // reset when the enclosing element closes.
                        private String currentEntName = null;
                        // Sends depth-2 children to the constraint columns table instead of the
                        // attributes table.
                        private boolean currentEntConstraints = false;
                        private String currentConstraintsType = null;

                        @Override
                        public void startElement(String uri, String localName, String qName, Attributes attributes)
                                throws SAXException {
                            try {
                                // The root is handled only if it is named Provider; any other root
                                // is skipped, yet its children are still read as entities at depth
                                // 1.
                                if ("Provider".equals(qName) && level == LEVEL_PROVIDER) {
                                    if (osName != null) {
                                        // Same selection as load, but read directly from the start
                                        // tag's attributes.
                                        String entityDefaultResolverClassName = attributes.getValue(osName + "Class");
                                        if (entityDefaultResolverClassName == null
                                        || entityDefaultResolverClassName.trim().length() == 0) {
                                            entityDefaultResolverClassName = attributes.getValue("Class");
                                        }
                                        if (entityDefaultResolverClassName == null
                                        || entityDefaultResolverClassName.trim().length() == 0) {
                                            // Wrapped in SAXException by the catch below, which
                                            // stops the parse; loadSAX then rewraps it in
                                            // ManagementException.
                                            throw new ManagementException("Provider:" + providerName + "'s class is not defined in its xml!");
                                        }
                                        entityClass = Class.forName(entityDefaultResolverClassName);
                                    } else {
                                        for (int i = 0; i < PLATFORMS.length; i++) {
                                            String os = PLATFORMS[i];
                                            String entityDefaultResolverClassName = attributes.getValue(os + "Class");
                                            if (entityDefaultResolverClassName == null
                                            || entityDefaultResolverClassName.trim().length() == 0) {
                                                entityDefaultResolverClassName = attributes.getValue("Class");
                                            }
                                            if (entityDefaultResolverClassName != null
                                            && entityDefaultResolverClassName.trim().length() != 0) {
                                                entityClassMap.put(os, entityDefaultResolverClassName);
                                            } else {
                                                entityClassMap.put(os, null);
                                            }
                                        }
                                    }
                                } else if (level == LEVEL_ENTITY) {
                                    String name = qName;
                                    currentEntName = name;
                                    // Matched without regard to case, so Constraints and
                                    // CONSTRAINTS both start a constraint group.
                                    if (name
                                            .equalsIgnoreCase("constraints")) {
                                        currentEntConstraints = true;
                                        DataRow entRow = _constraints.NewRow();
                                        // A missing attribute gives null here, whereas
                                        // readEntities stores an empty string in the same case.
                                        String entityName = attributes.getValue("entity");
                                        String consType = attributes.getValue("type");
                                        currentConstraintsType = consType;
                                        // Constraint children name the entity, as load stores it.
                                        currentEntName = entityName;
                                        entRow.setItem("Entity", entityName);
                                        entRow.setItem("Type", consType);
                                        _constraints.getRows().Add(entRow);
                                    } else {
                                        DataRow entRow = _entities.NewRow();
                                        entRow.setItem("Name", name);
                                        // Defaults match readEntities; for example, an entity with
                                        // no Type gets the text String.class, which is kept as a
                                        // string and never loaded.
                                        entRow.setItem("Type", nullCheck(attributes.getValue("Type"), "String.class"));
                                        entRow.setItem("ReturnType", nullCheck(attributes.getValue("ReturnType"), "null"));
                                        entRow.setItem("TableRef", nullCheck(attributes.getValue("TableRef"), ""));
                                        entRow.setItem("CallbackRequired", nullCheck(attributes.getValue("CallbackRequired"), "false"));
                                        entRow.setItem("CallbackObjType", nullCheck(attributes.getValue("CallbackObjType"), ""));
                                        entRow.setItem("CallbackTableRef", nullCheck(attributes.getValue("CallbackTableRef"), ""));
                                        entRow.setItem("Description", nullCheck(attributes.getValue("Description"), "null"));
                                        _entities.getRows().Add(entRow);
                                    }
                                } else if (level == LEVEL_ATTRIBUTE) {
                                    // Set by the last depth-1 start tag, so children of an
                                    // ordinary entity go into _attributes.
                                    if (!currentEntConstraints) {
                                        DataRow attRow = _attributes.NewRow();
                                        // Type must be a fully qualified name: Type="String" fails
                                        // with ClassNotFoundException, while a missing Type yields
                                        // java.lang.String.
                                        Class attType = Class.forName(nullCheck(attributes.getValue("Type"), "java.lang.String"));
                                        Object defValue = defaultValue(attType, nullCheck(attributes.getValue("DefaultValue"), "null"));
                                        attRow.setItem("Entity", currentEntName);
                                        attRow.setItem("Name", qName);
                                        attRow.setItem("Type", attType);
                                        // Boolean.valueOf gives true only for "true" in any letter
                                        // case; "yes" or "1" give false.
                                        attRow.setItem("AllowNull", Boolean.valueOf(nullCheck(attributes.getValue("AllowNull"), "false")));
                                        attRow.setItem("DefaultValue", defValue);
                                        // The int overload of nullCheck applies: "0x10" decodes to
                                        // 16 and "010" to 8, while a missing value gives 0.
                                        attRow.setItem("AutoIncrementSeed", nullCheck(attributes.getValue("AutoIncrementSeed"), 0));
                                        attRow.setItem("AutoIncrementStep", nullCheck(attributes.getValue("AutoIncrementStep"), 0));
                                        attRow.setItem("ReadOnly", Boolean.valueOf(nullCheck(attributes.getValue("ReadOnly"), "false")));
                                        attRow.setItem("Expression", nullCheck(attributes.getValue("Expression"), "null"));
                                        attRow.setItem("Description", nullCheck(attributes.getValue("Description"), "null"));
                                        _attributes.getRows().Add(attRow);
                                    } else {
                                        DataRow attRow = _constraints_attributes.NewRow();
                                        attRow.setItem("Constraints", currentEntName);
                                        attRow.setItem("Type", currentConstraintsType);
                                        attRow.setItem("Column", qName);
                                        // A missing OsTypeApplied is stored as an empty string, as
                                        // readConstraintsAttributes does.
                                        String osType = nullCheck(attributes.getValue("OsTypeApplied"), "");
                                        attRow.setItem("OsTypeApplied", osType);
                                        _constraints_attributes.getRows().Add(attRow);
                                    }
                                }

                            } catch (Exception e) {
                                // Any failure, such as a bad class name or number, aborts parsing
                                // here; level is not incremented because the exception leaves
                                // first.
                                throw new SAXException("failed to load the provider metadata.", e);
                            }
                            // Incremented after the branches, so each branch above sees the depth
                            // of the current element itself.
                            level++;
                        }

                        @Override
                        public void endElement(String uri, String localName, String qName)
                                throws SAXException {
                            // Undoes the matching increment; afterwards, level is the depth of the
                            // element that just closed.
                            level--;
                            // Depth 1 here means an entity or constraints group has just closed,
                            // so its state is cleared before the next sibling; closing a depth-2
                            // attribute leaves it as is.
                            if (level == LEVEL_ENTITY) {
                                currentEntName = null;
                                currentEntConstraints = false;
                                currentConstraintsType = null;
                            }
                        }

                        // Replaces only absent attributes; an empty string is kept, unlike the
                        // blank check used for class names.
                        private String nullCheck(String value, String defaultValue) {
                            if (value == null) {
                                return defaultValue;
                            }
                            return value;
                        }

                        private Integer nullCheck(String value, int defaultValue) {
                            if (value == null) {
                                return new Integer(defaultValue);
                            } else {
                                // Integer.decode accepts decimal, 0x or # hex and leading-zero
                                // octal; other text throws NumberFormatException, which aborts the
                                // parse.
                                return Integer.decode(value);
                            }
                        }
                    });
            // Called once per table after the whole parse, whereas load calls AcceptChanges inside
            // each read method.
            this._entities.AcceptChanges();
            this._attributes.AcceptChanges();
            this._constraints.AcceptChanges();
            this._constraints_attributes.AcceptChanges();
        } catch (Exception ex) {
            throw new ManagementException(
                    "unable to load the provider metadata:\n" + absoluteFilePath + "\n Exception:" + ex.toString());
        }
    }

    /**
     * initReader.
     *
     * @param xmlDefReader reader
     *
     * @exception ManagementException management exception
     */
    private void initReader(final Reader xmlDefReader) throws ManagementException {
        try {
            // The whole reader is parsed into a document before any table work starts.
            this._xmlDoc = new XMLDocument(xmlDefReader);
            readEntities(_xmlDoc);
        } catch (Exception ex) {
            // ManagementException passes through unchanged; anything else is wrapped with a null
            // message, so load's catch sees a ManagementException either way.
            if (ex instanceof ManagementException) {
                throw (ManagementException) ex;
            }
            throw new ManagementException(null, ex);
        }
    }

    /**
     * initTables.
     */
    private void initTables() {
        // Column names here must match the setItem keys used by both loaders. Every column of
        // _entities is text, while the Type column of _attributes holds Class objects and
        // DefaultValue holds the typed value from defaultValue.
        this._entities.getColumns().AddRange(new DataColumn[]{
                    new DataColumn("Name", String.class),
                    new DataColumn("Type", String.class),
                    new DataColumn("ReturnType", String.class),
                    new DataColumn("TableRef", String.class),
                    new DataColumn("CallbackRequired", String.class),
                    new DataColumn("CallbackObjType", String.class),
                    new DataColumn("CallbackTableRef", String.class),
                    new DataColumn("Description", String.class)});
        this._constraints.getColumns().AddRange(new DataColumn[]{
                    new DataColumn("Entity", String.class),
                    new DataColumn("Type", String.class)});
        this._attributes.getColumns().AddRange(new DataColumn[]{
                    new DataColumn("Entity", String.class),
                    new DataColumn("Name", String.class),
                    new DataColumn("Type", Class.class),
                    new DataColumn("AllowNull", Boolean.class),
                    new DataColumn("DefaultValue", Object.class),
                    new DataColumn("AutoIncrementSeed", Integer.class),
                    new DataColumn("AutoIncrementStep", Integer.class),
                    new DataColumn("ReadOnly", Boolean.class),
                    new DataColumn("Expression", String.class),
                    new DataColumn("Description", String.class)});
        // Constraints holds the entity name taken from the constraints element's @entity, not the
        // element's own name.
        this._constraints_attributes.getColumns().AddRange(new DataColumn[]{
                    new DataColumn("Constraints", String.class),
                    new DataColumn("Type", String.class),
                    new DataColumn("Column", String.class),
                    new DataColumn("OsTypeApplied", String.class)});
    }

    private void readEntities(final XMLDocument xmlDoc) throws Exception {
        // Selects only direct children of the root Provider element, in document order.
        NodeList nl = xmlDoc.selectNodeIterator("/Provider/*");

        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            String name = node.getNodeName();
            // Matched without regard to case; every other child is treated as an entity.
            if (name
                    .equalsIgnoreCase("constraints")) {
                DataRow entRow = _constraints.NewRow();
                // A missing @entity or @type becomes an empty string.
                String entityName = xmlDoc.valueOf(node, "@entity", "");
                String consType = xmlDoc.valueOf(node, "@type", "");
                entRow.setItem("Entity", entityName);
                entRow.setItem("Type", consType);
                _constraints.getRows().Add(entRow);
                readConstraintsAttributes(xmlDoc, node, entityName, consType);
            } else {
                DataRow entRow = _entities.NewRow();
                entRow.setItem("Name", name);
                entRow.setItem("Type", xmlDoc.valueOf(node, "@Type", "String.class"));
                entRow.setItem("ReturnType", xmlDoc.valueOf(node, "@ReturnType", "null"));
                entRow.setItem("TableRef", xmlDoc.valueOf(node, "@TableRef", ""));
                entRow.setItem("CallbackRequired", xmlDoc.valueOf(node, "@CallbackRequired", "false"));
                entRow.setItem("CallbackObjType", xmlDoc.valueOf(node, "@CallbackObjType", ""));
                entRow.setItem("CallbackTableRef", xmlDoc.valueOf(node, "@CallbackTableRef", ""));
                entRow.setItem("Description", xmlDoc.valueOf(node, "@Description", "null"));
                // An entity's own @Class wins. When it is blank, the provider-wide @Class is used,
                // and that may itself be null, in which case null is stored.
                String entSpecificResolverClassName = xmlDoc.valueOf(node, "@Class", "");
                if (entSpecificResolverClassName == null
                        || entSpecificResolverClassName.trim().equals("")) {
                    entSpecificResolverClassName = xmlDoc.valueOf("/Provider/@Class", null);
                }
                // Keyed by element name, so a repeated entity name replaces the earlier resolver
                // here, while _entities keeps both rows.
                entityResolver.put(node.getNodeName(), entSpecificResolverClassName);
                _entities.getRows().Add(entRow);
                // Attributes are read after their entity row is added, so rows in _attributes
                // follow entity order.
                readAttributes(xmlDoc, node);
            }
        }
        this._entities.AcceptChanges();
        this._constraints.AcceptChanges();
    }

    private void readAttributes(final XMLDocument xmlDoc,
            final Node entNode) throws Exception {
        // Each child element of the entity becomes one attribute row, named after the element.
        NodeList nl = xmlDoc.selectNodeIterator(entNode, "*");
        String entName = entNode.getNodeName();
        for (int i = 0; i < nl.getLength(); i++) {
            Node attNode = nl.item(i);
            DataRow attRow = _attributes.NewRow();
            // Unlike the entity Type, which stays text, this is loaded as a class, so it must be
            // fully qualified: java.lang.Integer works, while Integer throws
            // ClassNotFoundException and fails the whole load.
            Class attType = Class.forName(xmlDoc.valueOf(attNode, "@Type", "java.lang.String"));
            Object defValue = defaultValue(attType,
                    xmlDoc.valueOf(attNode, "@DefaultValue", "null"));
            attRow.setItem("Entity", entName);
            attRow.setItem("Name", attNode.getNodeName());
            attRow.setItem("Type", attType);
            attRow.setItem("AllowNull", xmlDoc.booleanValueOf(attNode, "@AllowNull", false));
            attRow.setItem("DefaultValue", defValue);
            attRow.setItem("AutoIncrementSeed", xmlDoc.intValueOf(attNode, "@AutoIncrementSeed", 0));
            attRow.setItem("AutoIncrementStep", xmlDoc.intValueOf(attNode, "@AutoIncrementStep", 0));
            attRow.setItem("ReadOnly", xmlDoc.booleanValueOf(attNode, "@ReadOnly", false));
            attRow.setItem("Expression", xmlDoc.valueOf(attNode, "@Expression", "null"));
            attRow.setItem("Description", xmlDoc.valueOf(attNode, "@Description", "null"));
            _attributes.getRows().Add(attRow);
        }
        this._attributes.AcceptChanges();
    }

    private void readConstraintsAttributes(final XMLDocument xmlDoc,
            final Node entNode,
            final String entityName,
            final String consType) throws Exception {
        // Each child of a constraints element is one constrained column; its row carries the
        // @entity and @type that readEntities passed in.
        NodeList nl = xmlDoc.selectNodeIterator(entNode, "*");
        for (int i = 0; i < nl.getLength(); i++) {
            Node attNode = nl.item(i);
            DataRow attRow = _constraints_attributes.NewRow();
            attRow.setItem("Constraints", entityName);
            attRow.setItem("Type", consType);
            attRow.setItem("Column", attNode.getNodeName());
            String osType = xmlDoc.valueOf(attNode, "@OsTypeApplied", "");
            attRow.setItem("OsTypeApplied", osType);
            _constraints_attributes.getRows().Add(attRow);
        }
        this._constraints_attributes.AcceptChanges();
    }

    /**
     * defaultValue.
     *
     * @param type Class
     * @param string class value
     *
     * @return Object.
     */
    private Object defaultValue(final Class type, final String string) {
        // Stays null for the null marker or for empty text.
        Object def = null;

        // compareToIgnoreCase makes "NULL" and "Null" count as no default, as does an empty
        // string; both give null.
        if (0 != string.compareToIgnoreCase("null") && 0 != string.length()) {
            // Boolean, Integer, Float and Double are final, so these checks match those exact
            // types only. For example, type Integer with "42" gives Integer 42, while "abc" throws
            // NumberFormatException up to the loader.
            if (Boolean.class.isAssignableFrom(type)) {
                def = Boolean.valueOf(string);
            } else if (Integer.class.isAssignableFrom(type)) {
                def = new Integer(Integer.parseInt(string));
            } else if (Float.class.isAssignableFrom(type)) {
                def = new Float(Float.parseFloat(string));
            } else if (Double.class.isAssignableFrom(type)) {
                def = new Double(Double.parseDouble(string));
            } else {
                // Use string as default for anything else
                def = string;
            }
        }

        return def;
    }
}
