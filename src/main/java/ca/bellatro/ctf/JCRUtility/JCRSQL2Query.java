/*
 * Runs JCR-SQL2 query strings through a QueryManager held from construction and turns the matches
 * into a JSONArray of flat JSONObjects with string values. One overload reads each result row's
 * columns by position and labels them with names the caller supplies. The other walks each
 * matching node and copies its single-valued properties under their own names.
 */
package ca.bellatro.ctf.JCRUtility;

import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.query.InvalidQueryException;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.Row;
import javax.jcr.query.RowIterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class JCRSQL2Query {
    QueryManager m_queryManager;

    public  JCRSQL2Query(QueryManager _queryManager) {
        m_queryManager = _queryManager;
    }

    /**
     * Column i of each row is keyed by the i-th entry of _propArray, so the list must not be
     * longer than the row's values array, or an ArrayIndexOutOfBoundsException is thrown. For
     * example, props ["a","b"] with row values [x, null] gives {"a":"x","b":""}.
     */
    public JSONArray execute(String _strQuery, List<Object> _propArray)
            throws InvalidQueryException, RepositoryException {
        JSONArray jsonArr = new JSONArray();
        Query q = m_queryManager.createQuery(_strQuery, "JCR-SQL2");

        RowIterator iter = q.execute().getRows();

        while (iter.hasNext()) {
            Row currentRow = iter.nextRow();
            JSONObject jsonRow = new JSONObject();

            Value[] values = currentRow.getValues();
            for (int i = 0;i < _propArray.size(); ++i) {
                // A column the row has no value for is written as an empty string, so every row
                // gets the same keys.
                if (values[i] == null) {
                    jsonRow.put(_propArray.get(i).toString(), "");
                } else {
                    jsonRow.put(_propArray.get(i).toString(), values[i].getString());
                }
            }

            jsonArr.put(jsonRow);
        }
        return jsonArr;
    }

    public JSONArray execute(String _strQuery)
            throws InvalidQueryException, RepositoryException {
        JSONArray jsonArr = new JSONArray();
        Query q = m_queryManager.createQuery(_strQuery, "JCR-SQL2");

        NodeIterator iter = q.execute().getNodes();

        while (iter.hasNext()) {
            JSONObject jsonRow = new JSONObject();
            Node currentNode = iter.nextNode();

            PropertyIterator pi = currentNode.getProperties();
            while (pi.hasNext()) {
                Property p = pi.nextProperty();

                // Multi-valued properties are skipped because Property.getString throws
                // ValueFormatException on them.
                if (p.getDefinition().isMultiple())
                    continue;

                jsonRow.put(p.getName(), p.getString());
            }
            jsonArr.put(jsonRow);
        }
        return jsonArr;
    }
}
