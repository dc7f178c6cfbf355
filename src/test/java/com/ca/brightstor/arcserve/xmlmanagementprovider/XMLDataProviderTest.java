/*
 * Tests select queries on the FilesProvider through an RPC locator. It covers the _ATTRIBUTES and
 * _ENTITIES metadata tables answered from the provider XML, SAX loading of primary keys, and
 * filtering, sorting and limiting rows of the File entity. It also covers inner, left, right and
 * cross joins of File with Disk, which come from two resolvers, and the provider's name, domain,
 * version and description. Each test gets a fresh locator and provider, and select fails the test
 * on any error result and returns the DataTable.
 */
package com.ca.brightstor.arcserve.xmlmanagementprovider;

import com.ca.BrightStor.DataModel.DataRow;
import com.ca.BrightStor.DataModel.DataTable;
import com.ca.BrightStor.DataModel.SQLResult;
import com.ca.brightstor.arcserve.management.UserInfo;
import com.ca.brightstor.arcserve.management.provider.IManagementProvider;
import com.ca.brightstor.arcserve.management.xml.XMLProviderMetaData;
import com.ca.brightstor.arcserve.services.ObjectName;
import com.ca.brightstor.arcserve.services.impl.rpc.ServiceLocatorRpcImpl;

import java.io.File;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class XMLDataProviderTest
{
    private ServiceLocatorRpcImpl locator;
    private IXMLManagementProvider provider;

    @Before
    public void setUp() throws Exception
    {
        locator = new ServiceLocatorRpcImpl("Windows", "localhost", "7001", new UserInfo("admin", "admin"), Locale.US, true);
        provider = (IXMLManagementProvider) locator.requestServiceMBean(new ObjectName("service=FilesProvider"));
    }

    @After
    public void tearDown() throws Exception
    {
        locator.close();
    }

    private DataTable select(String sql) throws Exception
    {
        SQLResult result = provider.queryDT(sql);
        assertNull(sql + ": " + result.getError(), result.getError());
        return (DataTable) result.getValue();
    }

    private static Object item(DataTable table, int row, String column)
    {
        return table.getRows().getItem(row).getItem(column);
    }

    @Test
    public void metadataSelectsAnswerFromTheProviderXml() throws Exception
    {
        // Attribute names sorted descending and cut to two give Volume, then Twice. The Type
        // column holds Java classes, here Integer.class.
        DataTable attributes = select("select Name, Type from \"_ATTRIBUTES\" where Entity=\"File\" order by Name desc limit 2");
        assertEquals(2, attributes.getRows().getCount());
        assertEquals(2, attributes.getColumns().getCount());
        assertEquals("Volume", item(attributes, 0, "Name"));
        assertEquals("Twice", item(attributes, 1, "Name"));
        assertEquals(Integer.class, item(attributes, 1, "Type"));

        // Watch is the only command entity whose CallbackRequired is "true".
        DataTable commands = select("select Name from \"_ENTITIES\" where Type=\"Command\" and CallbackRequired=\"true\"");
        assertEquals(1, commands.getRows().getCount());
        assertEquals("Watch", item(commands, 0, "Name"));
    }

    @Test
    public void saxLoaderReadsThePrimaryKeys() throws Exception
    {
        // Reads FilesProvider.xml directly with the SAX loader, without any locator. The
        // constraints table is then queried for File's primary key.
        XMLProviderMetaData metadata = new XMLProviderMetaData("FilesProvider");
        metadata.loadSAX(new File(System.getProperty("providers_metadata_path"), "FilesProvider.xml").getPath());
        DataRow[] key = metadata.getConstraintsAttributes().Select("Constraints=\"File\" and Type=\"PrimaryKey\"");
        assertEquals(1, key.length);
        assertEquals("Name", key[0].getItem("Column"));
    }

    @Test
    public void entitySelectFiltersSortsAndLimitsResolverRows() throws Exception
    {
        // Of the files on volume C, sorting by Size descending and keeping one row leaves d.txt,
        // whose Twice is 40.
        DataTable files = select("select Name, Twice from \"File\" where Volume=\"C\" order by Size desc limit 1");
        assertEquals(1, files.getRows().getCount());
        // Size is only sorted on, so it is not returned.
        assertEquals(2, files.getColumns().getCount());
        assertEquals("d.txt", item(files, 0, "Name"));
        assertEquals(Integer.valueOf(40), item(files, 0, "Twice"));
        // Name is selected, so the result keeps File's primary key on it.
        assertEquals(1, files.getPrimaryKey().length);
        assertEquals("Name", files.getPrimaryKey()[0].getColumnName());
    }

    @Test
    public void entitySelectRules() throws Exception
    {
        // limit 2 keeps the first two rows in resolver order, with all four File columns for *.
        // Row 1 is b.txt, size 5, volume X.
        DataTable first = select("select * from \"File\" limit 2");
        assertEquals(2, first.getRows().getCount());
        assertEquals(4, first.getColumns().getCount());
        assertEquals("b.txt", item(first, 1, "Name"));
        assertEquals(Integer.valueOf(5), item(first, 1, "Size"));
        assertEquals("X", item(first, 1, "Volume"));

        // Twice can be filtered on like a stored column, and only c.txt has 60.
        DataTable byExpression = select("select Name from \"File\" where Twice=60");
        assertEquals(1, byExpression.getRows().getCount());
        assertEquals("c.txt", item(byExpression, 0, "Name"));

        // The key column, Name, is not selected, so the result has no key.
        DataTable sizes = select("select Size from \"File\" where Volume=\"C\"");
        assertEquals(2, sizes.getRows().getCount());
        assertEquals(0, sizes.getPrimaryKey().length);

        // The or condition matches 3 of the 4 files.
        DataTable compared = select("select Name from \"File\" where Size>10 or Volume=\"X\"");
        assertEquals(3, compared.getRows().getCount());

        // An unknown column gives a null value and an error starting "field mismatched:Colour"
        // instead of an empty table.
        SQLResult mismatched = provider.queryDT("select * from \"File\" where Colour=\"red\"");
        assertNull(mismatched.getValue());
        assertTrue(mismatched.getError().getMessage(), mismatched.getError().getMessage().startsWith("field mismatched:Colour"));
    }

    @Test
    public void joinsCombineEntitiesOfTwoResolvers() throws Exception
    {
        // Joined columns are named by entity, not by alias, e.g. File.Name and Disk.Owner. Three
        // of the four files have a matching disk.
        DataTable inner = select("select f.Name, d.Owner from \"File\" f inner join \"Disk\" d on f.Volume = d.Label");
        assertEquals(3, inner.getRows().getCount());
        assertEquals("c.txt", item(inner, 1, "File.Name"));
        assertEquals("bob", item(inner, 1, "Disk.Owner"));

        // The left join keeps all 4 files, with 6 columns: File's four plus Disk's two. b.txt on
        // volume X has no disk, so its Disk columns are null.
        DataTable left = select("select * from \"File\" f left join \"Disk\" d on f.Volume = d.Label");
        assertEquals(4, left.getRows().getCount());
        assertEquals(6, left.getColumns().getCount());
        assertEquals("b.txt", item(left, 1, "File.Name"));
        assertNull(item(left, 1, "Disk.Owner"));

        // 4 files times 3 disks gives 12 rows, ordered by file first. Row 2 is a.txt paired with
        // the third disk, Z.
        DataTable cross = select("select * from \"File\" cross join \"Disk\"");
        assertEquals(12, cross.getRows().getCount());
        assertEquals("a.txt", item(cross, 2, "File.Name"));
        assertEquals("Z", item(cross, 2, "Disk.Label"));
    }

    @Test
    public void joinRules() throws Exception
    {
        // The right side has fewer columns than the left; every value comes from its own row.
        DataTable right = select("select * from \"File\" f right join \"Disk\" d on f.Volume = d.Label where d.Owner <> \"alice\"");
        assertEquals(2, right.getRows().getCount());
        assertEquals("c.txt", item(right, 0, "File.Name"));
        assertEquals("D", item(right, 0, "File.Volume"));
        assertEquals("bob", item(right, 0, "Disk.Owner"));
        // The right-join row whose disk, owned by carol, has no file has null File columns.
        assertNull(item(right, 1, "File.Name"));
        assertEquals("carol", item(right, 1, "Disk.Owner"));

        // The where filter drops rows 0 and 1 of the joined rows, then row 3.
        DataTable left = select("select f.Name from \"File\" f left join \"Disk\" d on f.Volume = d.Label where d.Owner = \"bob\"");
        // Only c.txt, on bob's disk, remains.
        assertEquals(1, left.getRows().getCount());
        assertEquals("c.txt", item(left, 0, "File.Name"));
    }

    @Test
    public void providerDescriptionComesFromItsXml() throws Exception
    {
        // The provider also implements IManagementProvider, and its four description values are
        // read from the provider's XML.
        IManagementProvider described = (IManagementProvider) provider;
        assertEquals("FilesProvider", described.getName());
        assertEquals("Storage", described.getDomain());
        assertEquals("2.1", described.getVersion());
        assertEquals("Files and disks", described.getDescription());
    }
}
