/*
 * Turns stored formula and function source text into Java classes at run time with Javassist and
 * returns instances of them. getFunctionExecuteInstance builds one HRBaseFunction subclass on a
 * shared pool and converts its Object[] arguments through code written by transferParamType.
 * getFormulaExecuteInstance builds a FormulaParse subclass on a fresh pool from getInitPool:
 * function methods go in first, then one method per formula, and calculate() calls the formula
 * methods in list order. generateClassNameHash and generateClassName derive a key from the same
 * execute code, the latter through shaStr. Each generated class is loaded by a new MyClassLoader
 * and then detached from its pool.
 */
package kd.hr.hbp.business.service.formula.cal;

import com.google.common.collect.Sets;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.MessageFormat;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.formula.excel.UDFunction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.function.HRBaseFunction;
import kd.hr.hbp.business.service.formula.cal.template.FormulaParse;
import kd.hr.hbp.business.service.formula.cal.vo.FormulaVO;
import kd.hr.hbp.business.service.formula.cal.vo.FunctionVO;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.ParamItem;
import kd.hr.hbp.business.service.formula.enums.FunctionErrorCodeEnum;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 计算公式解析器
 */
public class FormulaAnalysis {

    private static final Log log = LogFactory.getLog(FormulaAnalysis.class);

    /**
     * Uppercase hex digits indexed by a 4-bit value; shaStr uses them to print each digest byte as
     * two characters.
     */
    protected static char[] hex = new char[]{
            '0', '1', '2', '3',
            '4', '5', '6', '7',
            '8', '9', 'A', 'B',
            'C', 'D', 'E', 'F'};

    private static final String CLASS_NAME = "kd.hr.hbp.business.service.formula.cal.template.FormulaParse";
    private static final String CLASS_NAME_FUNCTION = "kd.hr.hbp.business.function.HRBaseFunction";
    /**
     * Shared by every getFunctionExecuteInstance call, so that method is synchronized to keep one
     * call's imports and classes from mixing with another's; true makes the pool also search the
     * system class path.
     */
    private static final ClassPool POOL = new ClassPool(true);
    /**
     * Default imports for generated source, so formula and function code can name these types
     * without their package; entries are trimmed before import.
     */
    private static final Set<String> FORMULA_IMPORT_PACKAGE;

    static {
        FORMULA_IMPORT_PACKAGE = Sets.newHashSetWithExpectedSize(16);
        FORMULA_IMPORT_PACKAGE.add(FormulaParse.class.getPackage().getName());
        FORMULA_IMPORT_PACKAGE.add(FunctionErrorCodeEnum.class.getPackage().getName());
        FORMULA_IMPORT_PACKAGE.add("java.math");
        FORMULA_IMPORT_PACKAGE.add("java.time");
        FORMULA_IMPORT_PACKAGE.add("java.text.SimpleDateFormat");
        FORMULA_IMPORT_PACKAGE.add("java.util");
        FORMULA_IMPORT_PACKAGE.add("java.lang");
        FORMULA_IMPORT_PACKAGE.add("java.lang.Double");
        FORMULA_IMPORT_PACKAGE.add("java.util.Date");
        FORMULA_IMPORT_PACKAGE.add("java.util.List");
        FORMULA_IMPORT_PACKAGE.add("java.util.Calendar");
        FORMULA_IMPORT_PACKAGE.add("kd.hr.hbp.business.service.formula.cal");
        FORMULA_IMPORT_PACKAGE.add("kd.hr.hbp.business.service.formula.cal.formula.enums.FunctionErrorCodeEnum");
        FORMULA_IMPORT_PACKAGE.add("kd.bos.dataentity.entity.DynamicObject");
        FORMULA_IMPORT_PACKAGE.add("kd.hr.hbp.common.util.HRDateTimeUtils");
        FORMULA_IMPORT_PACKAGE.add("kd.bos.exception.ErrorCode");
        FORMULA_IMPORT_PACKAGE.add("com.alibaba.fastjson.JSONObject");
        FORMULA_IMPORT_PACKAGE.add("kd.bos.dataentity.serialization.SerializationUtils");
        FORMULA_IMPORT_PACKAGE.add("kd.bos.exception.KDBizException");
        FORMULA_IMPORT_PACKAGE.add("kd.hr.hbp.business.service.formula.cal.template.FormulaLog");
        FORMULA_IMPORT_PACKAGE.add(HRBaseFunction.class.getPackage().getName());
        FORMULA_IMPORT_PACKAGE.add("org.joda.time.DateTime");
        // The function class path is added once, so it does not pile up on the shared pool.
        POOL.insertClassPath(new ClassClassPath(HRBaseFunction.class));
    }


    /**
     * 生成函数执行实例
     */
    public synchronized static UDFunction getFunctionExecuteInstance(FunctionItem functionItem) throws Exception {
        // The shared pool starts each call from its default imports, so they do not pile up.
        POOL.clearImportedPackages();
        //统一加载包
        for (String packageName : FORMULA_IMPORT_PACKAGE) {
            POOL.importPackage(packageName.trim());
        }
        // Function-specific imports are added after the defaults and last only for this call,
        // because the next call clears the pool's imports again.
        if (CollectionUtils.isNotEmpty(functionItem.getImportPackages())) {
            for (String packageName : functionItem.getImportPackages()) {
                POOL.importPackage(packageName.trim());
            }
        }

        // A fresh loader per call, parented by this class's loader; the JVM lets a loader define a
        // given class name only once, so reusing one loader would block building the same function
        // again.
        ClassLoader classLoader = new MyClassLoader(FormulaAnalysis.class.getClassLoader());

        //创建实现类
        String classNameImp = CLASS_NAME_FUNCTION + functionItem.getDefine() + "Impl";
        // For define "Sum" the class is named kd.hr.hbp.business.function.HRBaseFunctionSumImpl
        // and extends HRBaseFunction.
        CtClass ctClass = POOL.makeClass(classNameImp, POOL.get(CLASS_NAME_FUNCTION));

        //创建父类方法
        String executeBodyCode = String.format(" public String getName() { return \"%s\";}", functionItem.getFunkey());
        // getName returns the function key, which is also the method name exec calls below, so
        // funcexp must declare a method of that name.
        CtMethod nameMethod = CtNewMethod.make(executeBodyCode, ctClass);
        ctClass.addMethod(nameMethod);
        //加载函数定义方法
        CtMethod newMethod = CtNewMethod.make(functionItem.getFuncexp(), ctClass);
        ctClass.addMethod(newMethod);

        //构建函数调用
        StringBuilder params = new StringBuilder();
        String methodBody = transferParamType(functionItem, params);
        //创建函数调用方法
        String executeFunCode = String.format("	public Object exec(Object[] objects) {%1s return %2s(%3s);}", methodBody, functionItem.getFunkey(), params);
        CtMethod callMethod = CtNewMethod.make(executeFunCode, ctClass);
        ctClass.addMethod(callMethod);

        Class clazz = null;
        try {
            // Only VerifyError is turned into a message carrying the function id; other failures
            // from toClass or newInstance pass through unchanged.
            clazz = ctClass.toClass(classLoader, classLoader.getClass().getProtectionDomain());
            return (UDFunction) clazz.newInstance();
        } catch (VerifyError ex) {
            throw new Exception(MessageFormat.format(ResManager.loadKDString("计算类“{0}”生成失败，错误信息为：{1}。", "FormulaAnalysis_1", "hrmp-hbp-business", new Object[0]), functionItem.getId(), ex.getMessage()), ex);
        } finally {
            // Detaching drops the class from the pool so a later call can make the same name
            // again, which Javassist refuses while a frozen class of that name is still in the
            // pool; defrost then unfreezes the detached object.
            ctClass.detach();
            ctClass.defrost();
        }
    }


    /**
     * 转换入参类型
     */
    private static String transferParamType(FunctionItem functionItem, StringBuilder params) {
        // Holds statements that must run before the call, and only the array types add to it;
        // params receives one argument expression per parameter.
        StringBuilder methodBody = new StringBuilder();
        //增加代码实现
        for (int i = 0; i < functionItem.getParams().size(); i++) {
            ParamItem paramItem = functionItem.getParams().get(i);
            switch (paramItem.getParamDataType()) {
                // Scalar types pass an argument through when it already has the target type and
                // otherwise parse its String.valueOf text; a null argument becomes the text
                // "null", so NUM and INT throw NumberFormatException and BOOLEAN yields false.
                case NUM:
                    params.append(" objects[").append(i);
                    params.append("] instanceof BigDecimal ? (BigDecimal)").append(" objects[").append(i);
                    params.append("]:BigDecimal.valueOf(Double.parseDouble(String.valueOf(objects[");
                    params.append(i);
                    params.append("])))");
                    break;
                case TEXT:
                    params.append(" objects[").append(i);
                    params.append("] instanceof String ? (String)").append(" objects[").append(i);
                    params.append("]:String.valueOf(objects[");
                    params.append(i);
                    params.append("])");
                    break;
                case BOOLEAN:
                    params.append(" objects[").append(i);
                    params.append("] instanceof Boolean ? (Boolean)").append(" objects[").append(i);
                    params.append("]:Boolean.valueOf(String.valueOf(objects[");
                    params.append(i);
                    params.append("]))");
                    break;
                case DATE:
                case DATETIME:
                    params.append(" objects[").append(i);
                    params.append("] instanceof Date ? (Date)").append(" objects[").append(i);
                    params.append("]:HRDateTimeUtils.parseDateLocal(String.valueOf(objects[");
                    params.append(i);
                    params.append("]))");
                    break;
                case INT:
                    params.append(" objects[").append(i);
                    params.append("] instanceof Integer ? (Integer)").append(" objects[").append(i);
                    params.append("]:Integer.valueOf(String.valueOf(objects[");
                    params.append(i);
                    params.append("]))");
                    break;
                case OBJECT:
                    params.append(" objects[");
                    params.append(i);
                    params.append("] ");
                    break;
                case ARRAY_NUM: {
                    // Array types use the whole objects array, not just position i, converting
                    // every element into a local array that is then passed as a single argument.
                    methodBody.append(" BigDecimal[] decimalArr = new BigDecimal[objects.length];");
                    methodBody.append("  for (int k = 0; k < objects.length; k++) {");
                    methodBody.append(" decimalArr[k]=BigDecimal.valueOf(Double.parseDouble(String.valueOf(objects[k]))); }");
                    params.append("decimalArr");
                }
                break;
                case ARRAY_STRING: {
                    methodBody.append(" String[] stringArr = new String[objects.length];");
                    methodBody.append("  for (int k = 0; k < objects.length; k++) {");
                    methodBody.append(" stringArr[k]=String.valueOf(objects[k]); }");
                    params.append("stringArr");
                }
                break;
                case ARRAY_DATE: {
                    methodBody.append(" Date[] dateArr = new Date[objects.length];");
                    methodBody.append("  for (int k = 0; k < objects.length; k++) {");
                    methodBody.append(" dateArr[k]=objects[k] instanceof Date ? (Date)objects[k]:HRDateTimeUtils.parseDateLocal(String.valueOf(objects[k]));}");
                    params.append("dateArr");
                }
                break;
                case ARRAY_INT: {
                    methodBody.append(" Integer[] intArr = new Integer[objects.length];");
                    methodBody.append("  for (int k = 0; k < objects.length; k++) {");
                    methodBody.append(" intArr[k]=Integer.valueOf(String.valueOf(objects[k])); }");
                    params.append("intArr");
                }
                break;
                case ARRAY_OBJECT:
                    params.append("objects");
                    break;
                default:
                    break;
            }
            // Separators go only between arguments, so three params read a , b , c with no
            // trailing comma.
            if (i < functionItem.getParams().size() - 1) {
                params.append(" , ");
            }
        }
        return methodBody.toString();
    }

    /**
     * 单条公式解析
     *
     * @param formulaCode    运行时key
     * @param formulaInfoList formulaInfoList
     * @param fcDetailList    fcDetailList
     */

    public static FormulaParse getFormulaExecuteInstance(String formulaCode, List<FormulaVO> formulaInfoList, List<FunctionVO> fcDetailList) throws Exception {
        // A null or empty formulaCode yields null instead of a class.
        if (HRStringUtils.isEmpty(formulaCode)) {
            return null;
        }
        // A fresh pool per call, so unlike getFunctionExecuteInstance this method takes no lock;
        // the FormulaParse class path is added before the superclass is looked up.
        ClassPool pool = getInitPool(fcDetailList);
        pool.insertClassPath(new ClassClassPath(FormulaParse.class));
        ClassLoader classLoader = new MyClassLoader(FormulaAnalysis.class.getClassLoader());

        //创建实现类
        String classNameImp = CLASS_NAME + formulaCode + "Impl";
        // For formulaCode "abc" the class is
        // kd.hr.hbp.business.service.formula.cal.template.FormulaParseabcImpl.
        CtClass ctClass = pool.makeClass(classNameImp, pool.get(CLASS_NAME));

        //加载函数方法
        generateFuncMethods(fcDetailList, ctClass);

        // Functions were added before formulas so formula bodies can call them; this buffer
        // collects one call per formula for the calculate() entry method.
        StringBuffer executeFunBody = new StringBuffer();
        //每个公式创建一个方法
        generateFormulaMethods(formulaInfoList, ctClass, executeFunBody);

        //创建入口方法
        String executeFunCode = String.format("	public void calculate(){\n%s\n}", executeFunBody.toString());
        CtMethod newMethod = CtNewMethod.make(executeFunCode, ctClass);
        ctClass.addMethod(newMethod);

        Class clazz = null;
        try {
            clazz = ctClass.toClass(classLoader, classLoader.getClass().getProtectionDomain());
            return (FormulaParse) clazz.newInstance();
        } catch (VerifyError ex) {
            log.error("计算类{}生成失败", formulaCode, ex);
            throw new Exception(MessageFormat.format(ResManager.loadKDString("计算类“{0}”生成失败，错误信息为：{1}。", "FormulaAnalysis_1", "hrmp-hbp-business", new Object[0]), formulaCode, ex.getMessage()), ex);
        } finally {
            ctClass.detach();
            ctClass.defrost();
        }
    }


    /**
     * 创建公式方法
     */
    private static void generateFormulaMethods(List<FormulaVO> formulas, CtClass ctClass, StringBuffer executeFunBody) throws Exception {
        // One buffer is reused for every formula and cleared in finally, so each make call
        // compiles exactly one method.
        StringBuilder formulaFunCode = new StringBuilder();
        int len = formulas.size();
        for (int i = 0; i < len; i++) {
            FormulaVO formulaInfo = formulas.get(i);
            // A formula without execute code gets neither a method nor a call in calculate().
            if (StringUtils.isEmpty(formulaInfo.getExecuteCode())) {
                continue;
            }
            try {
                log.info("create formula method,formula name:{}", formulaInfo.getName());
                // The list index keeps names unique even when two formulas share an id: index 2
                // with id 1001 gives formula_2_1001().
                formulaFunCode.append(String.format("	public void formula_%s_%s(){\n%s\n}\n", i, String.valueOf(formulaInfo.getId()), formulaInfo.getExecuteCode()));
                // The call is queued before its method compiles, but a compile failure throws out
                // of the whole build, so calculate() is never made with a call to a missing
                // method.
                executeFunBody.append(String.format("\n	formula_%s_%s();", i, String.valueOf(formulaInfo.getId())));
                CtMethod newMethod = CtNewMethod.make(formulaFunCode.toString(), ctClass);
                ctClass.addMethod(newMethod);
            } catch (Exception ex) {
                log.error("create formula method{}fail", formulaInfo.getName(), ex);
                throw new Exception(MessageFormat.format(ResManager.loadKDString("计算公式“{0}”生成失败，错误信息为：{1}。", "FormulaAnalysis_2", "hrmp-hbp-business", new Object[0]), formulaInfo.getName(), ex.getMessage()), ex);
            } finally {
                formulaFunCode.setLength(0);
            }
        }
    }

    /**
     * 创建函数方法
     */

    private static void generateFuncMethods(List<FunctionVO> fcDetailList, CtClass ctClass) throws Exception {
        if (CollectionUtils.isEmpty(fcDetailList)) {
            return;
        }
        // Tracks names already compiled; a later function with the same name is skipped, so the
        // first occurrence wins.
        Set<String> fcNameSet = Sets.newHashSetWithExpectedSize(fcDetailList.size());
        for (FunctionVO functionVo : fcDetailList) {
            try {
                if (fcNameSet.contains(functionVo.getName())) {
                    continue;
                }

                CtMethod newMethod = CtNewMethod.make(functionVo.getExecuteCode(), ctClass);
                ctClass.addMethod(newMethod);
                // The name is recorded only after addMethod succeeds, and any failure aborts the
                // build with the function name in the message.
                fcNameSet.add(functionVo.getName());
            } catch (Exception ex) {
                log.error("generateFuncMethods{}fail", functionVo.getName(), ex);
                throw new Exception(MessageFormat.format(ResManager.loadKDString("函数“{0}”生成失败。错误信息为：{1}。", "FormulaAnalysis_3", "hrmp-hbp-business", new Object[0]), functionVo.getName(), ex.getMessage()), ex);
            }
        }
    }

    private static ClassPool getInitPool(List<FunctionVO> functionVOList) {
        // Imports are the defaults plus every function's own imports, with the Set dropping
        // duplicates; a function with null imports adds nothing.
        ClassPool pool = new ClassPool(true);
        Set<String> importPackages = Sets.newHashSet(FORMULA_IMPORT_PACKAGE);
        if (Objects.nonNull(functionVOList)) {
            functionVOList.forEach(functionVO -> {
                if (Objects.nonNull(functionVO.getImportPackages())) {
                    importPackages.addAll(functionVO.getImportPackages());
                }
            });
        }
        for (String packageName : importPackages) {
            pool.importPackage(packageName.trim());
        }
        return pool;
    }

    /**
     * 生成类名
     */

    public synchronized static String generateClassNameHash(List<FormulaVO> formulaInfoList, List<FunctionVO> fcDetailList) throws Exception {
        // Starts at 31 (1 times 31) and folds in each non-empty execute code with the usual
        // 31-based hash, formulas first; one formula with code "a" (hash 97) gives 31*31+97 =
        // 1058. int arithmetic wraps, so the value can be negative.
        int hashCodeValue = 1;
        hashCodeValue = 31 * hashCodeValue;
        if (CollectionUtils.isNotEmpty(formulaInfoList)) {
            for (FormulaVO formulaVO : formulaInfoList) {
                if (StringUtils.isEmpty(formulaVO.getExecuteCode())) {
                    continue;
                }
                hashCodeValue = 31 * hashCodeValue + formulaVO.getExecuteCode().hashCode();
            }
        }
        if (CollectionUtils.isNotEmpty(fcDetailList)) {
            for (FunctionVO functionVO : fcDetailList) {
                if (StringUtils.isEmpty(functionVO.getExecuteCode())) {
                    continue;
                }
                hashCodeValue = 31 * hashCodeValue + functionVO.getExecuteCode().hashCode();
            }
        }
        // Still 31 means no execute code was folded in, and null is returned.
        if (hashCodeValue == 31) {
            log.error("generateClassName_empty");
            return null;
        }
        return String.valueOf(hashCodeValue);
    }

    public synchronized static String generateClassName(List<FormulaVO> formulaInfoList, List<FunctionVO> fcDetailList) throws Exception {
        // Concatenates the non-empty execute codes in list order, formulas then functions, so
        // reordering items changes the key; the SHA-256 hex of the whole text is returned.
        StringBuilder formulaInfo = new StringBuilder();
        if (CollectionUtils.isNotEmpty(formulaInfoList)) {
            for (FormulaVO formulaVO : formulaInfoList) {
                if (StringUtils.isEmpty(formulaVO.getExecuteCode())) {
                    continue;
                }
                formulaInfo.append(formulaVO.getExecuteCode());
            }
        }
        if (CollectionUtils.isNotEmpty(fcDetailList)) {
            for (FunctionVO functionVO : fcDetailList) {
                if (StringUtils.isEmpty(functionVO.getExecuteCode())) {
                    continue;
                }
                formulaInfo.append(functionVO.getExecuteCode());
            }
        }
        // Null lists, or lists whose items all lack execute code, give null.
        if (StringUtils.isEmpty(formulaInfo.toString())) {
            log.error("generateClassName_empty");
            return null;
        }
        String classNameKey = shaStr(formulaInfo.toString());
        formulaInfo.setLength(0);
        return classNameKey;
    }

    public static String shaStr(String sourceStr) throws Exception {
        StringBuilder result = new StringBuilder();
        // A SHA-256 digest is 32 bytes, so the result is 64 uppercase hex characters.
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        sha256.update(sourceStr.getBytes(StandardCharsets.UTF_8));
        byte[] bytes = sha256.digest();
        for (byte b : bytes) {
            // Each byte yields its high then its low nibble. For byte 0xAB (-85 as a signed byte),
            // (b >>> 4) & 0xf is 10 and b & 0xf is 11, giving "AB"; the mask removes the
            // sign-extended bits.
            result.append(hex[(b >>> 4) & 0xf]);
            result.append(hex[b & 0xf]);
        }
        return result.toString();
    }


    public static Set<String> getFormulaImportPackage() {
        // Returns the same static set that seeds every pool, so entries added through it show up
        // in all later builds.
        return FORMULA_IMPORT_PACKAGE;
    }
}
