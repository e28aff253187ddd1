/*
 * Validates a multi-dimensional config key string and expands it into composite lookup keys,
 * driven by META-INF/config-metadata.properties. The constructor reads the key format, the
 * required dimensions and the level dimensions into an ordered list of DimensionInfo: service
 * first, then each prefixed part of the format, with a node tree built for tree-typed levels. It
 * then compiles one regex that recognises each prefixed dimension value. validateDimensionsInfo
 * splits an input with that regex into a service-first map and checks it. getCompositeDimenKeys
 * takes such a map, pads missing tree levels with their root, forms value combinations, drops
 * those not starting with the service value, and adds ancestor variants.
 */
package cse.config.multidimen;

import cse.common.util.IllegalInputException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class MultiDimenParser {
    private static final Logger LOGGER = LoggerFactory.getLogger(MultiDimenParser.class);

    /**
     * Comma-space list of the only dimension names accepted in the key format; isLegalDimen
     * matches whole names against it.
     */
    public static final String DIMENSIONS_ALL = "service, app, version, tags";

    /**
     * Characters that may introduce a dimension in the key format; the format's own choice among
     * them becomes each dimension's prefix, and the rest are banned from input.
     */
    private static final char DIMENSIONS_ALL_PREFIX[] = { '!', '#', '$', '%', '^', '&', '+', '@', '/', ' ', '\\' };
    /**
     * Kept after construction so buildDimenTree can look up the child-node keys of tree levels.
     */
    private Properties metadata = new Properties();

    /**
     * Dimensions in key-format order, with service always at index 0; order checks, padding and
     * prefix lookups all rely on this order.
     */
    private List<DimensionInfo> dimensionList = new ArrayList<>();

    /**
     * Prefix characters, as one-character strings, that the key format does not use; filled by
     * initParserPattern.
     */
    private List<String> notAvailPrefixes = new ArrayList<>();

    /**
     * Alternation with one branch per non-service dimension, each matching its prefix followed by
     * its value.
     */
    private Pattern pattern;

    public MultiDimenParser() {
        InputStream in = null;
        try {
            in = getClass().getClassLoader().getResourceAsStream("META-INF/config-metadata.properties");
            metadata.load(in);
            initMultiDimen();
        } catch (IOException | IllegalMetadataException e) {
            LOGGER.error("couldn't load config-metadata.properties.");
            throw new IllegalStateException("couldn't load config-metadata.properties.", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }

        }
    }

    private boolean isLegalDimen(String dimenName) {
        // Both sides are padded with the separator so only whole names match: 'app' finds ', app,'
        // while 'ap' finds nothing.
        return (", " + DIMENSIONS_ALL + ",").indexOf(", " + dimenName.trim() + ",") >= 0;
    }

    /**
     * Order matters: the pattern is built from the dimension list that loadMetadata fills.
     */
    private void initMultiDimen() throws IllegalMetadataException {
        loadMetadata();
        initParserPattern();
    }

    private void loadMetadata() throws IllegalMetadataException {
        String requiredDimenStr = StringUtils.trimWhitespace(metadata.getProperty("mutidimen.requiredDimensions"));
        String configKeyFormat = StringUtils.trimWhitespace(metadata.getProperty("mutidimen.configKeyFormat"));

        // The required list and the key format are mandatory; level dimensions are optional.
        if (requiredDimenStr == null || requiredDimenStr.length() < 1 || configKeyFormat == null
                || configKeyFormat.length() < 1) {
            throw new IllegalMetadataException(
                    "mutidimen.configKeyFormat and mutidimen.requiredDimensions must not be null");
        }

        String[] requiredDimenAry = requiredDimenStr.split(",");
        String[] levelDimenAry = {};
        String levelDimenStr = StringUtils.trimWhitespace(metadata.getProperty("mutidimen.levelDimensions"));
        if (levelDimenStr != null && levelDimenStr.length() > 0) {
            levelDimenAry = levelDimenStr.split(",");
        }

        // Service is the unprefixed leading part, so the format must open with it.
        if (!configKeyFormat.startsWith("service")) {
            throw new IllegalMetadataException("mutidimen.configKeyFormat must be started with 'service'");
        }

        // Service is registered as required with a zero prefix char, which never equals a parsed
        // prefix, so parseDimensionsInfo never maps a match to service.
        dimensionList.add(new DimensionInfo("service", true, (char) (0)));

        // matches every "<prefix char><dimension name>" part of the key format
        StringBuilder patternBuilder = new StringBuilder("((");
        for (char prefix : DIMENSIONS_ALL_PREFIX) {
            patternBuilder.append("\\" + prefix + "|");
        }
        // Drops the trailing '|' left by the loop.
        patternBuilder.deleteCharAt(patternBuilder.length() - 1);
        patternBuilder.append("){1}(\\w+))");

        Matcher matcher = Pattern.compile(patternBuilder.toString()).matcher(configKeyFormat);
        // Matches arrive in format order, so dimensionList takes that order: for
        // 'service@app#version' the calls see '@app' then '#version'.
        while (matcher.find()) {
            dealDimension(matcher.group(), requiredDimenAry, levelDimenAry);
        }
    }

    private void dealDimension(String dimenDescribe, String[] requiredDimenAry, String[] levelDimenAry)
            throws IllegalMetadataException {
        // The first char is the prefix and the rest is the name, so '#version' gives prefix '#'
        // and name 'version'.
        char prefix = dimenDescribe.charAt(0);
        String dimenName = dimenDescribe.substring(1);
        if (!isLegalDimen(dimenName)) {
            throw new IllegalMetadataException("sorry for temporarily not support dimension '" + dimenName + "'!");
        }

        boolean isRequired = false;
        for (String name : requiredDimenAry) {
            // Required names are compared after trimming, so 'app, version' lists both.
            if (name != null && name.trim().equals(dimenName)) {
                isRequired = true;
                break;
            }
        }

        DimensionInfo dimenInfo = new DimensionInfo(dimenName, isRequired, prefix);
        dimensionList.add(dimenInfo);

        if (levelDimenAry == null || levelDimenAry.length < 1) {
            return;
        }

        String levelDimen = null;
        for (String levelDimenNode : levelDimenAry) {
            levelDimenNode = StringUtils.trimWhitespace(levelDimenNode);
            // Entries look like name:type[:dependent]; prefixing ':' lets a leading name match, so
            // for 'app' the entry 'app:1' becomes ':app:1', which contains ':app:'. The first
            // matching entry wins.
            if (levelDimenNode != null && (":" + levelDimenNode.trim()).contains(":" + dimenName + ":")) {
                levelDimen = levelDimenNode;
                break;
            }
        }

        if (levelDimen != null) {
            // The new dimension is the last one added, hence size minus one.
            dealLevelDimension(dimensionList.size() - 1, levelDimen);
        }
    }

    private void dealLevelDimension(int index, String levelDimen) throws IllegalMetadataException {
        // levelAry[0] is the name used in the root and child property keys.
        String[] levelAry = levelDimen.split(":");
        String dimenName = levelAry[0];
        if (levelAry.length < 2) {
            throw new IllegalMetadataException("mutidimen.levelDimensions must have dimension name and level type!");
        }

        DimensionInfo dimenInfo = dimensionList.get(index);
        dimenInfo.setIsLevel(true);

        String levelType = levelAry[1];
        dimenInfo.setLevelType(levelType);
        // Type 0 records a dependent dimension from the third part, type 1 builds a node tree, and
        // any other type is rejected.
        if (levelType.equals("0")) {
            if (levelAry.length < 3) {
                throw new IllegalMetadataException(
                        "mutidimen.levelDimensions must have dimension name and level type, "
                                + "if level type is 0, pls provide the dependent dimension!");
            }
            dimenInfo.setDependentDimen(levelAry[2].trim());

        } else if (levelType.equals("1")) {
            // For dimension 'app' the root name comes from key mutidimen.level.appRoot.
            String rootNodeName = StringUtils.trimWhitespace(metadata.getProperty("mutidimen.level." + dimenName + "Root"));
            if (rootNodeName == null || rootNodeName.length() < 1) {
                throw new IllegalMetadataException("mutidimen.level." + dimenName + "Root must have value!");
            }

            DimenTreeNode rootNode = new DimenTreeNode(rootNodeName);
            buildDimenTree(rootNode, null, dimenName);
            dimenInfo.setNodeTree(rootNode);
        } else {
            throw new IllegalMetadataException(
                    "mutidimen.levelDimensions must have dimension name and level type, level type must be 0 or 1 !");
        }
    }

    private void buildDimenTree(DimenTreeNode currentNode, DimenTreeNode parentNode, String dimenName) {
        // Links each node to its parent, which findParentNodes walks upward.
        currentNode.setParentNode(parentNode);
        // Children of node N of dimension D are the comma list under mutidimen.level.DN, so
        // mutidimen.level.appAll = A,B makes A and B children of All; a node without that key gets
        // no children list.
        String childNodes = StringUtils
                .trimWhitespace(metadata.getProperty("mutidimen.level." + dimenName + currentNode.getNodeName()));
        if (childNodes == null || childNodes.length() <= 0) {
            return;
        }

        List<DimenTreeNode> childrenNodes = new ArrayList<>();
        currentNode.setChildrenNodes(childrenNodes);

        for (String nodeName : childNodes.split(",")) {
            nodeName = StringUtils.trimWhitespace(nodeName);
            // Blank entries, such as the middle one in 'A,,B', are skipped.
            if (nodeName == null || nodeName.length() < 1) {
                continue;
            }

            DimenTreeNode childNode = new DimenTreeNode(nodeName);
            childrenNodes.add(childNode);
            buildDimenTree(childNode, currentNode, dimenName);
        }
    }

    /**
     * Builds the value-matching regex and the list of banned prefixes from the finished dimension
     * list.
     */
    private void initParserPattern() {
        StringBuffer regStr = new StringBuffer();

        StringBuffer prefixStr = new StringBuffer();
        for (DimensionInfo dimenInfo : dimensionList) {
            String dimenName = dimenInfo.getDimenName();
            // Service has no prefix and is taken as the text before the first match, so it gets no
            // branch.
            if (dimenName.equals("service")) {
                continue;
            }
            prefixStr.append(dimenInfo.getPrefix());

            regStr.append("\\" + dimenInfo.getPrefix());

            // Versions are dot-joined word runs such as '1.0.2', tags are comma-joined word runs
            // such as 'a,b', and any other dimension takes a run drawn from the bracketed
            // character class.
            if (dimenName.equals("version")) {
                regStr.append("(\\w+(\\.\\w+)*)");
            } else if (dimenName.equals("tags")) {
                regStr.append("(\\w+(\\,\\w+)*)");
            } else {
                regStr.append("[\\w-._]+");
            }
            regStr.append("|");
        }

        regStr.deleteCharAt(regStr.length() - 1);

        pattern = Pattern.compile(regStr.toString());

        // prefixes not used by the key format must not appear in the input
        for (char prefix : DIMENSIONS_ALL_PREFIX) {
            if (prefixStr.indexOf("" + prefix) < 0) {
                notAvailPrefixes.add(prefix + "");
            }
        }

    }

    private Map<String, String> parseDimensionsInfo(String dimensionsInfo) throws IllegalInputException {
        Matcher matcher = pattern.matcher(dimensionsInfo);
        Map<String, String> dimenValueMap = new LinkedHashMap<>();

        int minIndex = dimensionsInfo.length();
        // Matches come in input order, so dimenValueMap keeps the input's dimension order for
        // checkDimensionsOrder.
        while (matcher.find()) {
            String matchGroup = matcher.group();
            char prefix = matchGroup.charAt(0);
            for (DimensionInfo dimenInfo : dimensionList) {
                // A prefix maps to its dimension; if a dimension occurs twice, the later value
                // replaces the earlier.
                if (dimenInfo.getPrefix() == prefix) {
                    dimenValueMap.put(dimenInfo.getDimenName(), matchGroup);
                    break;
                }
            }

            // minIndex ends as the start of the earliest match, which is where the service text
            // ends; with no match it stays the full length and the whole string is service.
            if (minIndex > matcher.start()) {
                minIndex = matcher.start();
            }
        }

        // A match at position 0 leaves no service text.
        if (minIndex < 1) {
            throw new IllegalInputException(
                    "dimensionsInfo ('" + dimensionsInfo + "') should include 'app' info");
        }

        for (DimensionInfo dimenInfo : dimensionList) {
            String dimenName = dimenInfo.getDimenName();
            if (dimenName.equals("service")) {
                continue;
            }

            String dimenValue = dimenValueMap.get(dimenName);
            if (dimenInfo.isRequired() && (dimenValue == null || "".equals(dimenName.trim()))) {
                throw new IllegalInputException(
                        "dimensionsInfo ('" + dimensionsInfo + "') should include '" + dimenName + "' info");
            }

            // For tree-typed levels the value without its prefix must name a node in the tree, so
            // '@B' passes only if B is a node.
            if ("1".equals(dimenInfo.getLevelType())) {
                if (dimenValue != null && dimenValue.length() > 0) {
                    DimenTreeNode targetNode = dimenInfo.findNode(dimenValue.substring(1));
                    if (targetNode == null) {
                        throw new IllegalInputException("dimensionsInfo ('" + dimensionsInfo + "') include '"
                                + dimenValue + "', this is not a valid optional value");
                    }
                }
            }
        }

        Map<String, String> resultMap = new LinkedHashMap<>();
        resultMap.put("service", dimensionsInfo.substring(0, minIndex));

        resultMap.putAll(dimenValueMap);

        Collection<String> values = resultMap.values();
        int len = 0;
        for (String value : values) {
            len += value.length();
        }

        // Every character must belong to service or to a match: for 'svc@app1#1.0' the lengths
        // 3+5+4 sum to 12, equal to the input length, while stray text between matches breaks the
        // sum.
        if (dimensionsInfo.trim().length() != len) {
            throw new IllegalInputException("dimensionsInfo ('" + dimensionsInfo
                    + "') is not inconsistent with '" + resultMap.toString() + "', pls check your dimensionsInfo!");
        }

        return resultMap;
    }

    /**
     * True when the names follow dimensionList order; each name is searched only past the previous
     * hit, so [service, version, app] fails because app is not found after version's index.
     */
    private boolean checkDimensionsOrder(Set<String> dimenNameSet) {
        int start = 0;
        boolean isOrder = true;
        for (String dimenName : dimenNameSet) {
            boolean isfind = false;
            for (int i = start; i < dimensionList.size(); i++) {

                DimensionInfo dimenInfo = dimensionList.get(i);
                if (dimenInfo.getDimenName().equals(dimenName)) {
                    start = i + 1;
                    isfind = true;
                    break;
                }
            }

            if (!isfind) {
                isOrder = false;
            }
        }

        return isOrder;
    }

    /**
     * Checks banned prefix chars first, then parses and checks order; the returned map is the
     * input getCompositeDimenKeys expects.
     */
    public Map<String, String> validateDimensionsInfo(String dimensionsInfo) throws IllegalInputException {
        for (String prefix : notAvailPrefixes) {
            // Any unused prefix char anywhere in the string fails, even inside a value.
            if (dimensionsInfo.indexOf(prefix) >= 0) {
                throw new IllegalInputException(
                        "According to the value of 'mutidimen.configKeyFormat', dimensionsInfo ('" + dimensionsInfo
                                + "') shouldn't have special char '" + notAvailPrefixes.toString() + "'");
            }
        }
        Map<String, String> dimenValueMap = parseDimensionsInfo(dimensionsInfo);

        if (!checkDimensionsOrder(dimenValueMap.keySet())) {
            throw new IllegalInputException("the dimension order in dimensionsInfo ('" + dimensionsInfo
                    + "') must be consistent with the order defined by 'mutidimen.configKeyFormat'");
        }

        return dimenValueMap;
    }

    /**
     * Padding runs before combining so root values join the combinations, and ancestor variants
     * are added last to the filtered keys.
     */
    public List<String> getCompositeDimenKeys(Map<String, String> dimenValueMap) throws IllegalInputException {

        dimenValueMap = paddingDefaultLevel(dimenValueMap);
        List<String> originalKeyList = getCombination(dimenValueMap.values());

        deleteIllegalKeyList(originalKeyList, dimenValueMap.get("service"));

        return mergeHierarchyInfo(dimenValueMap, originalKeyList);
    }

    // fills in the root node for level dimensions that have no value
    private Map<String, String> paddingDefaultLevel(Map<String, String> dimenValueMap) {
        // Records each tree-typed dimension that has no value, keyed by name, with its
        // dimensionList index.
        Map<String, Integer> padIndexMap = new LinkedHashMap<>();
        int idx = 0;
        for (DimensionInfo dimenInfo : dimensionList) {
            idx++;
            String dimenName = dimenInfo.getDimenName();
            String dimenValue = dimenValueMap.get(dimenName);
            if ("1".equals(dimenInfo.getLevelType()) && (dimenValue == null || dimenValue.length() < 1)) {
                padIndexMap.put(dimenName, idx - 1);
            }
        }

        if (padIndexMap.size() < 1) {
            return dimenValueMap;
        }

        // Maps each given name to its dimensionList index by scanning forward, which relies on the
        // map being in dimensionList order as validated.
        Map<String, Integer> dimenIndexMap = new HashMap<>();
        int start = 0;
        for (String dimenKey : dimenValueMap.keySet()) {
            int len = dimensionList.size();
            for (int i = start; i < len; i++) {
                if (dimenKey.equals(dimensionList.get(i).getDimenName())) {
                    dimenIndexMap.put(dimenKey, i);
                    start = i + 1;
                    break;
                }
            }
        }

        Map<String, String> resultMap = new LinkedHashMap<>();

        Iterator<Map.Entry<String, Integer>> iter = Collections.unmodifiableCollection(padIndexMap.entrySet())
                .iterator();
        // Walks the given entries and, before each one, inserts the pending padded roots with a
        // lower index. With list [service, app, version], app tree-typed with root All, and input
        // {service=svc, version=#1.0}: service (index 0) is not past app (1), so the iterator is
        // reset; version (2) is past app, so app=@All goes before it, giving {service=svc,
        // app=@All, version=#1.0}.
        for (Map.Entry<String, String> entry : dimenValueMap.entrySet()) {
            idx = dimenIndexMap.get(entry.getKey());
            while (iter.hasNext()) {
                int padIndex = iter.next().getValue();
                if (idx > padIndex) {
                    DimensionInfo dimenInfo = dimensionList.get(padIndex);
                    resultMap.put(dimenInfo.getDimenName(),
                            dimenInfo.getPrefix() + dimenInfo.getNodeTree().getNodeName());
                    padIndexMap.remove(entry.getKey());
                } else {
                    // A fresh iterator restarts at the first pending pad, so the pad just read is
                    // seen again at the next entry.
                    iter = Collections.unmodifiableCollection(padIndexMap.entrySet()).iterator();
                    break;
                }
            }
            resultMap.put(entry.getKey(), entry.getValue());
        }
        // 最后一个给出的维度之后的层级维度也补上根节点
        iter.forEachRemaining(pad -> {
            DimensionInfo dimenInfo = dimensionList.get(pad.getValue());
            resultMap.put(dimenInfo.getDimenName(), dimenInfo.getPrefix() + dimenInfo.getNodeTree().getNodeName());
        });

        return resultMap;
    }

    /**
     * Keeps only keys that begin with the service value; a combination lacking the service part is
     * removed.
     */
    private void deleteIllegalKeyList(List<String> originalKeyList, String appname) {
        Iterator<String> iterator = originalKeyList.iterator();
        while (iterator.hasNext()) {
            String value = iterator.next();
            if (!value.startsWith(appname)) {
                iterator.remove();
            }
        }
    }

    /**
     * Concatenates each combination of the values, from all values down to single ones, then
     * reverses so groups of fewer values come first and the full key comes last.
     */
    private <E> List<String> getCombination(Collection<E> values) throws IllegalInputException {
        List<String> orderedKeyList = new ArrayList<>();

        int dimenNum = values.size();

        StringBuffer composedDimens = new StringBuffer();
        for (int num = dimenNum; num > 0; num--) {
            for (List<E> list : Combination.of(values, num)) {
                for (E key : list) {
                    composedDimens.append(key.toString());
                }
                orderedKeyList.add(composedDimens.toString());
                // The buffer is cleared so each combination starts empty.
                composedDimens.delete(0, composedDimens.length());
            }
        }
        Collections.reverse(orderedKeyList);

        return mergeTagsInfo(orderedKeyList);
    }

    // splits a comma separated tags part into one key per tag
    private List<String> mergeTagsInfo(List<String> orderedKeyList) {
        List<String> keyList = new ArrayList<>();
        for (String dimension : orderedKeyList) {
            // Text after the first '!' is treated as a comma list and one key is made per item, so
            // 'svc!a,b' yields 'svc!a' and 'svc!b'; a key without '!' passes unchanged.
            int index = dimension.indexOf("!");
            if (index == -1) {
                keyList.add(dimension);
                continue;
            }

            String tags = dimension.substring(index + 1);
            String[] tagList = tags.split(",");

            for (String tag : tagList) {
                keyList.add(dimension.replace(tags, tag));
            }

        }
        return keyList;
    }

    /**
     * Returns the ancestor names of the value's node, nearest parent first up to the root, each
     * with the value's prefix; null when there is no value, the dimension is not tree-typed or the
     * node is unknown.
     */
    private List<String> findParentNodes(DimensionInfo dimenInfo, String searchName) {
        if (searchName == null) {
            return null;
        }

        if (!dimenInfo.getLevelType().equals("1")) {
            return null;
        }

        DimenTreeNode targetNode = dimenInfo.findNode(searchName.substring(1));
        if (targetNode == null) {
            return null;
        }

        List<String> parentNodeNameList = new ArrayList<>();
        String prefix = searchName.substring(0, 1);
        DimenTreeNode parentNode = targetNode.getParentNode();
        while (parentNode != null) {
            parentNodeNameList.add(prefix + parentNode.getNodeName());
            parentNode = parentNode.getParentNode();
        }

        return parentNodeNameList;
    }

    /**
     * Each key is followed by copies in which a tree-level value is replaced by each of its
     * ancestors: with A under All, 'svc@A' also adds 'svc@All'. A root value has no ancestors and
     * adds nothing.
     */
    private List<String> mergeHierarchyInfo(Map<String, String> dimenValueMap, List<String> originalList) {
        Map<String, List<String>> levelDimenParentMap = new HashMap<>();
        for (DimensionInfo dimenInfo : dimensionList) {
            if (dimenInfo.getIsLevel() && "1".equals(dimenInfo.getLevelType())) {
                String dimenValue = dimenValueMap.get(dimenInfo.getDimenName());
                if (dimenValue != null) {
                    levelDimenParentMap.put(dimenValue, findParentNodes(dimenInfo, dimenValue));
                }
            }
        }

        List<String> resultList = new ArrayList<>();

        Set<String> replacedKeySet = levelDimenParentMap.keySet();
        for (String dimenKey : originalList) {

            resultList.add(dimenKey);

            if (replacedKeySet.size() > 0) {
                for (Map.Entry<String, List<String>> entry : levelDimenParentMap.entrySet()) {
                    String replacedStr = entry.getKey();
                    if (dimenKey.contains(replacedStr)) {
                        List<String> insertedStrList = entry.getValue();
                        if (insertedStrList == null || insertedStrList.size() < 1) {
                            continue;
                        }

                        for (String insertedStr : insertedStrList) {
                            String insertedKey = dimenKey.replace(replacedStr, insertedStr);
                            resultList.add(insertedKey);
                            LOGGER.info("mergeHierarchyInfo for '" + replacedStr + "':" + insertedKey);
                        }
                    }
                }
            }
        }

        return resultList;
    }
}
