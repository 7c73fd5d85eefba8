/*
 * Parses an openCypher string with the generated ANTLR lexer and parser and walks the resulting
 * tree with a local listener. The listener collects the names of the items projected by the first
 * RETURN clause into an instance list. GetKeyNamesInReturnStatement hands back that list, so it is
 * only filled after Parse has run. The list is never cleared, so repeated Parse calls on one
 * instance append to the same list.
 */
package com.esri.kgs.core.util;

import com.esri.kgs.graph.driver.arangodb.opencypher.parser.generated.CypherBaseListener;
import com.esri.kgs.graph.driver.arangodb.opencypher.parser.generated.CypherLexer;
import com.esri.kgs.graph.driver.arangodb.opencypher.parser.generated.CypherParser;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.UnbufferedTokenStream;
import org.antlr.v4.runtime.tree.ParseTreeWalker;

public final class OpenCypherParser {

   public void Parse(String openCypher)
   {
      CypherLexer lexer = new CypherLexer(CharStreams.fromString(openCypher));

      CypherParser parser = new CypherParser(new UnbufferedTokenStream(lexer));

      CypherParser.OC_CypherContext cypher = parser.oC_Cypher();

      // The two flags open a window when the first RETURN is entered and close it for good when
      // that RETURN is exited. Projection bodies outside that window add nothing, and so does any
      // later RETURN.
      class ReturnClauseWalker extends CypherBaseListener
      {
         private boolean m_foundReturnClause = false;
         private boolean m_doneWithReturnClause = false;


         @Override
         public void enterOC_Return(CypherParser.OC_ReturnContext ctx)
         {
            if(!m_foundReturnClause) m_foundReturnClause = true;
         }

         @Override
         public void exitOC_Return(CypherParser.OC_ReturnContext ctx)
         {
            if(!m_doneWithReturnClause) m_doneWithReturnClause = true;
         }


         @Override
         public void enterOC_ProjectionBody(CypherParser.OC_ProjectionBodyContext projectionBodyContext) {
            // Outside the first RETURN window this listener ignores projection bodies, and a body
            // without projection items adds no keys.
            if(m_foundReturnClause && !m_doneWithReturnClause) {
               if(null != projectionBodyContext.oC_ProjectionItems()) {
                  List<CypherParser.OC_ProjectionItemContext> projectionItems =
                         projectionBodyContext.oC_ProjectionItems().oC_ProjectionItem();

                  // Aliased items are keyed by their alias, others by their full text
                  for(CypherParser.OC_ProjectionItemContext projectionItem : projectionItems) {

                     // For example, "RETURN n.name, m AS x" yields "n.name" and "x".
                     if(null != projectionItem.AS()) {
                        String key = projectionItem.oC_Variable().oC_SymbolicName().getText();
                        // Backticks are dropped, so an alias written `total count` is stored as:
                        // total count.
                        key = key.replaceAll("`","");

                        m_keysInReturnStatement.add(key);
                     }
                     else {
                        String key = projectionItem.getText();
                        m_keysInReturnStatement.add(key);
                     }
                  }
               }
            }
         }
      }

      ReturnClauseWalker returnClauseWalker = new ReturnClauseWalker();

      ParseTreeWalker.DEFAULT.walk(returnClauseWalker, cypher);
   }

   public ArrayList<String> GetKeyNamesInReturnStatement()
   {
      // This returns the live list itself, so a caller's changes show up in later calls.
      return m_keysInReturnStatement;
   }

   private ArrayList<String> m_keysInReturnStatement = new ArrayList<>();
}
