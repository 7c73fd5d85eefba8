/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.query.parser.support;

import com.esri.kgs.datamodel.exception.DataModelException;
import com.esri.kgs.datamodel.types.IGraphDataModel;
import com.esri.kgs.graph.driver.exception.GraphQueryException;
import com.esri.kgs.graph.driver.exception.OpenCypherParseException;
import com.esri.kgs.graph.driver.exception.esriGraphDriverLogCode;
import com.esri.kgs.graph.driver.graph.types.GraphNamedObjectValue;
import com.esri.kgs.graph.driver.graph.types.GraphPrimitiveValue;
import com.esri.kgs.graph.driver.graph.types.IGraphValue;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Parses the openCypher subset by hand: one MATCH of a node or of one relationship hop, an
 * optional WHERE of comparisons joined by AND and OR, a RETURN of variables, properties,
 * literals, parameters and count(*) with optional aliases, and an optional LIMIT. Other clauses
 * are refused as not implemented; anything else malformed fails to parse, as does a label that a
 * strict data model does not hold.
 */
public final class EsriOpenCypherParser {

    private static final Set<String> UNSUPPORTED_CLAUSES = Set.of("CREATE", "MERGE", "DELETE", "DETACH", "SET", "REMOVE",
            "WITH", "UNWIND", "OPTIONAL", "ORDER", "SKIP", "UNION", "CALL", "FOREACH", "LOAD", "DISTINCT");

    private final IGraphDataModel dataModel;
    private OpenCypherQuery query;

    private String text;
    private List<Token> tokens;
    private int position;
    private final Set<String> variables = new HashSet<>();
    private int anonymousCount;

    public EsriOpenCypherParser(IGraphDataModel dataModel) {
        this.dataModel = dataModel;
    }

    public OpenCypherQuery parse(String queryText) throws DataModelException, FeatureNotImplementedException, OpenCypherParseException {
        this.text = null == queryText ? "" : queryText;
        this.tokens = tokenize(this.text);
        this.position = 0;
        variables.clear();
        expectKeyword("MATCH");
        OpenCypherQuery.Pattern start = parsePattern('(', ')');
        OpenCypherQuery.Pattern relationship = null;
        OpenCypherQuery.Pattern end = null;
        OpenCypherQuery.Direction direction = null;
        if (peekSymbol('-') || peekSymbol('<')) {
            boolean in = acceptSymbol('<');
            expectSymbol('-');
            relationship = parsePattern('[', ']');
            expectSymbol('-');
            boolean out = acceptSymbol('>');
            if (in && out) {
                throw parseError("a relationship cannot point both ways");
            }
            direction = in ? OpenCypherQuery.Direction.IN : out ? OpenCypherQuery.Direction.OUT : OpenCypherQuery.Direction.BOTH;
            end = parsePattern('(', ')');
            if (peekSymbol('-') || peekSymbol('<')) {
                throw new FeatureNotImplementedException("paths longer than one relationship");
            }
        }
        if (peekSymbol(',') || peekKeyword("MATCH")) {
            throw new FeatureNotImplementedException("more than one pattern");
        }
        OpenCypherQuery.Condition where = acceptKeyword("WHERE") ? parseOr() : null;
        expectKeyword("RETURN");
        List<OpenCypherQuery.ReturnItem> items = new ArrayList<>();
        do {
            items.add(parseReturnItem());
        } while (acceptSymbol(','));
        Integer limit = null;
        if (acceptKeyword("LIMIT")) {
            Token token = next();
            if (token.kind != Kind.NUMBER || !(token.value instanceof Long)) {
                throw parseError("LIMIT needs a whole number");
            }
            limit = ((Long) token.value).intValue();
        }
        if (peek().kind != Kind.END) {
            throw unexpected(peek());
        }
        query = new OpenCypherQuery(start, relationship, direction, end, where, items, limit);
        return query;
    }

    /**
     * The keys of the returned columns: the alias of an aliased item, else the item as written.
     */
    public List<String> getKeyNamesInReturnStatement() {
        return null == query ? new ArrayList<>() : query.getKeyNames();
    }

    // --- patterns and items

    private OpenCypherQuery.Pattern parsePattern(char open, char close) throws OpenCypherParseException, FeatureNotImplementedException {
        expectSymbol(open);
        String variable = peek().kind == Kind.IDENT ? next().text : " anonymous" + anonymousCount++;
        if (!variables.add(variable)) {
            throw new FeatureNotImplementedException("a variable bound twice");
        }
        String label = acceptSymbol(':') ? expectIdentifier() : null;
        if (null != label && null != dataModel && dataModel.isStrict() && !isNamedType(label, open == '[')) {
            throw parseError("the named type " + label + " is not in the data model");
        }
        if (peekSymbol('*')) {
            throw new FeatureNotImplementedException("variable length relationships");
        }
        Map<String, OpenCypherQuery.Operand> properties = new LinkedHashMap<>();
        if (acceptSymbol('{')) {
            if (!acceptSymbol('}')) {
                do {
                    String key = expectIdentifier();
                    expectSymbol(':');
                    properties.put(key, parseAtom());
                } while (acceptSymbol(','));
                expectSymbol('}');
            }
        }
        expectSymbol(close);
        return new OpenCypherQuery.Pattern(variable, label, properties);
    }

    private OpenCypherQuery.ReturnItem parseReturnItem() throws OpenCypherParseException, FeatureNotImplementedException {
        int startOffset = peek().start;
        OpenCypherQuery.Operand operand;
        if (peekKeyword("COUNT") && tokens.get(position + 1).isSymbol('(')) {
            next();
            next();
            if (!acceptSymbol('*')) {
                throw new FeatureNotImplementedException("count of an expression");
            }
            expectSymbol(')');
            operand = null;
        } else if (peekSymbol('*')) {
            throw new FeatureNotImplementedException("RETURN *");
        } else {
            operand = parseOperand();
        }
        String key = text.substring(startOffset, tokens.get(position - 1).end).trim();
        if (acceptKeyword("AS")) {
            key = expectIdentifier();
        }
        return new OpenCypherQuery.ReturnItem(key, operand);
    }

    private boolean isNamedType(String label, boolean relationship) {
        return (relationship ? dataModel.getRelationshipTypes() : dataModel.getEntityTypes()).stream()
                .anyMatch(type -> type.getName().equals(label));
    }

    // --- conditions

    private OpenCypherQuery.Condition parseOr() throws OpenCypherParseException, FeatureNotImplementedException {
        OpenCypherQuery.Condition left = parseAnd();
        while (acceptKeyword("OR")) {
            OpenCypherQuery.Condition first = left;
            OpenCypherQuery.Condition second = parseAnd();
            left = (binding, parameters) -> first.test(binding, parameters) || second.test(binding, parameters);
        }
        return left;
    }

    private OpenCypherQuery.Condition parseAnd() throws OpenCypherParseException, FeatureNotImplementedException {
        OpenCypherQuery.Condition left = parseComparison();
        while (acceptKeyword("AND")) {
            OpenCypherQuery.Condition first = left;
            OpenCypherQuery.Condition second = parseComparison();
            left = (binding, parameters) -> first.test(binding, parameters) && second.test(binding, parameters);
        }
        return left;
    }

    private OpenCypherQuery.Condition parseComparison() throws OpenCypherParseException, FeatureNotImplementedException {
        if (acceptSymbol('(')) {
            OpenCypherQuery.Condition grouped = parseOr();
            expectSymbol(')');
            return grouped;
        }
        OpenCypherQuery.Operand left = parseOperand();
        String operator;
        if (acceptSymbol('=')) {
            operator = "=";
        } else if (acceptSymbol('<')) {
            operator = acceptSymbol('>') ? "<>" : acceptSymbol('=') ? "<=" : "<";
        } else if (acceptSymbol('>')) {
            operator = acceptSymbol('=') ? ">=" : ">";
        } else {
            throw unexpected(peek());
        }
        OpenCypherQuery.Operand right = parseOperand();
        return (binding, parameters) -> compare(left.evaluate(binding, parameters), right.evaluate(binding, parameters), operator);
    }

    private OpenCypherQuery.Operand parseOperand() throws OpenCypherParseException, FeatureNotImplementedException {
        if (peek().kind != Kind.IDENT || peekKeyword("TRUE") || peekKeyword("FALSE") || peekKeyword("NULL")) {
            return parseAtom();
        }
        Token name = next();
        if (!variables.contains(name.text)) {
            throw parseError("the variable " + name.text + " is not defined");
        }
        if (acceptSymbol('.')) {
            String property = expectIdentifier();
            return (binding, parameters) -> {
                IGraphValue value = binding.get(name.text);
                IGraphValue propertyValue = value instanceof GraphNamedObjectValue ? ((GraphNamedObjectValue) value).getProperties().get(property) : null;
                return null == propertyValue ? GraphPrimitiveValue.of(null) : propertyValue;
            };
        }
        return (binding, parameters) -> binding.get(name.text);
    }

    private OpenCypherQuery.Operand parseAtom() throws OpenCypherParseException, FeatureNotImplementedException {
        Token token = next();
        Object literal;
        if (token.kind == Kind.PARAMETER) {
            return (binding, parameters) -> {
                if (null == parameters || !parameters.containsKey(token.text)) {
                    throw new GraphQueryException(esriGraphDriverLogCode.QUERY_PARAMETER_NOT_FOUND, token.text);
                }
                IGraphValue value = parameters.get(token.text);
                return null == value ? GraphPrimitiveValue.of(null) : value;
            };
        } else if (token.kind == Kind.STRING || token.kind == Kind.NUMBER) {
            literal = token.value;
        } else if (token.isSymbol('-') && peek().kind == Kind.NUMBER) {
            Object number = next().value;
            literal = number instanceof Long ? (Object) (-(Long) number) : (Object) (-(Double) number);
        } else if (token.isKeyword("TRUE") || token.isKeyword("FALSE")) {
            literal = token.isKeyword("TRUE");
        } else if (token.isKeyword("NULL")) {
            literal = null;
        } else {
            throw unexpected(token);
        }
        GraphPrimitiveValue value = GraphPrimitiveValue.of(literal);
        return (binding, parameters) -> value;
    }

    /**
     * Compares two primitive values: numbers by value, strings, booleans and dates by their order.
     * A null, or values of different kinds, compare false, except for the inequality of different
     * kinds; entities and relationships are equal when they are the same stored item.
     */
    public static boolean compare(IGraphValue left, IGraphValue right, String operator) {
        Object a = comparable(left);
        Object b = comparable(right);
        if (null == a || null == b) {
            return false;
        }
        int order;
        if (a instanceof Number && b instanceof Number) {
            order = Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        } else if (a instanceof String && b instanceof String) {
            order = ((String) a).compareTo((String) b);
        } else if (a instanceof Boolean && b instanceof Boolean) {
            order = Boolean.compare((Boolean) a, (Boolean) b);
        } else if (a instanceof Instant && b instanceof Instant) {
            order = ((Instant) a).compareTo((Instant) b);
        } else {
            return "<>".equals(operator) || ("=".equals(operator) && a.equals(b));
        }
        switch (operator) {
            case "=":
                return order == 0;
            case "<>":
                return order != 0;
            case "<":
                return order < 0;
            case "<=":
                return order <= 0;
            case ">":
                return order > 0;
            default:
                return order >= 0;
        }
    }

    private static Object comparable(IGraphValue value) {
        if (value instanceof GraphPrimitiveValue) {
            return ((GraphPrimitiveValue) value).getValue();
        }
        return value;
    }

    // --- tokens

    private enum Kind { IDENT, STRING, NUMBER, PARAMETER, SYMBOL, END }

    private static final class Token {
        final Kind kind;
        final String text;
        final Object value;
        final int start;
        final int end;

        Token(Kind kind, String text, Object value, int start, int end) {
            this.kind = kind;
            this.text = text;
            this.value = value;
            this.start = start;
            this.end = end;
        }

        boolean isSymbol(char symbol) {
            return kind == Kind.SYMBOL && text.charAt(0) == symbol;
        }

        boolean isKeyword(String keyword) {
            return kind == Kind.IDENT && text.toUpperCase(Locale.ROOT).equals(keyword);
        }
    }

    private List<Token> tokenize(String source) throws OpenCypherParseException {
        List<Token> result = new ArrayList<>();
        int i = 0;
        while (i < source.length()) {
            char c = source.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
            } else if (Character.isLetter(c) || c == '_') {
                while (i < source.length() && (Character.isLetterOrDigit(source.charAt(i)) || source.charAt(i) == '_')) {
                    i++;
                }
                result.add(new Token(Kind.IDENT, source.substring(start, i), null, start, i));
            } else if (c == '`') {
                int close = source.indexOf('`', i + 1);
                if (close < 0) {
                    throw parseError("unclosed quoted name");
                }
                i = close + 1;
                result.add(new Token(Kind.IDENT, source.substring(start + 1, close), null, start, i));
            } else if (c == '$') {
                i++;
                while (i < source.length() && (Character.isLetterOrDigit(source.charAt(i)) || source.charAt(i) == '_')) {
                    i++;
                }
                if (i == start + 1) {
                    throw parseError("a parameter needs a name");
                }
                result.add(new Token(Kind.PARAMETER, source.substring(start + 1, i), null, start, i));
            } else if (Character.isDigit(c)) {
                while (i < source.length() && (Character.isDigit(source.charAt(i)) || source.charAt(i) == '.')) {
                    i++;
                }
                String number = source.substring(start, i);
                try {
                    Object value = number.contains(".") ? (Object) Double.parseDouble(number) : (Object) Long.parseLong(number);
                    result.add(new Token(Kind.NUMBER, number, value, start, i));
                } catch (NumberFormatException e) {
                    throw parseError("bad number " + number);
                }
            } else if (c == '\'' || c == '"') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (i < source.length() && source.charAt(i) != c) {
                    char ch = source.charAt(i++);
                    if (ch == '\\' && i < source.length()) {
                        ch = source.charAt(i++);
                        ch = ch == 'n' ? '\n' : ch == 't' ? '\t' : ch;
                    }
                    sb.append(ch);
                }
                if (i >= source.length()) {
                    throw parseError("unclosed string");
                }
                i++;
                result.add(new Token(Kind.STRING, source.substring(start, i), sb.toString(), start, i));
            } else if ("()[]{}:,.-<>=*".indexOf(c) >= 0) {
                i++;
                result.add(new Token(Kind.SYMBOL, String.valueOf(c), null, start, i));
            } else {
                throw parseError("unexpected character " + c);
            }
        }
        result.add(new Token(Kind.END, "", null, source.length(), source.length()));
        return result;
    }

    private Token peek() {
        return tokens.get(position);
    }

    private Token next() {
        Token token = tokens.get(position);
        if (token.kind != Kind.END) {
            position++;
        }
        return token;
    }

    private boolean peekSymbol(char symbol) {
        return peek().isSymbol(symbol);
    }

    private boolean peekKeyword(String keyword) {
        return peek().isKeyword(keyword);
    }

    private boolean acceptSymbol(char symbol) {
        if (peekSymbol(symbol)) {
            position++;
            return true;
        }
        return false;
    }

    private boolean acceptKeyword(String keyword) {
        if (peekKeyword(keyword)) {
            position++;
            return true;
        }
        return false;
    }

    private void expectSymbol(char symbol) throws OpenCypherParseException {
        if (!acceptSymbol(symbol)) {
            throw parseError("expected " + symbol + " at offset " + peek().start);
        }
    }

    private void expectKeyword(String keyword) throws OpenCypherParseException, FeatureNotImplementedException {
        if (!acceptKeyword(keyword)) {
            throw unexpected(peek());
        }
    }

    private String expectIdentifier() throws OpenCypherParseException {
        Token token = next();
        if (token.kind != Kind.IDENT) {
            throw parseError("expected a name at offset " + token.start);
        }
        return token.text;
    }

    private OpenCypherParseException unexpected(Token token) throws FeatureNotImplementedException {
        if (token.kind == Kind.IDENT && UNSUPPORTED_CLAUSES.contains(token.text.toUpperCase(Locale.ROOT))) {
            throw new FeatureNotImplementedException(token.text.toUpperCase(Locale.ROOT));
        }
        return parseError(token.kind == Kind.END ? "unexpected end of query" : "unexpected " + token.text + " at offset " + token.start);
    }

    private static OpenCypherParseException parseError(String detail) {
        return new OpenCypherParseException(esriGraphDriverLogCode.OPENCYPHER_PARSE_ERROR, detail);
    }
}
