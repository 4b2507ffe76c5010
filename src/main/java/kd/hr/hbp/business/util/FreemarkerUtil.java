/*
 * Renders FreeMarker templates read from the classpath, relative to a given class and directory,
 * against a Java object and returns the output as a string. The constructor sets up the
 * configuration once, and process reuses it for every template lookup.
 */
package kd.hr.hbp.business.util;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.Template;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

public class FreemarkerUtil {

	private final Configuration tempConfig;

	public FreemarkerUtil(Class<?> resourceLoaderClass, String templateDir) {
		// Version 2.3.22 fixes FreeMarker's compatibility level, and the object wrapper below uses
		// the same version.
		this.tempConfig = new Configuration(Configuration.VERSION_2_3_22);
		// 绑定值
		tempConfig.setObjectWrapper(new DefaultObjectWrapper(Configuration.VERSION_2_3_22));
		// 设置加载的目录
		tempConfig.setClassForTemplateLoading(resourceLoaderClass, templateDir);
	}

	/**
	 * 获取模板
	 *
	 * @param templateName
	 *            文件名称
	 * @return 模板
	 */
	private Template getTemplate(String templateName) throws IOException {
		return tempConfig.getTemplate(templateName);
	}

	/**
	 * 用值替换模板并返回结果文本
	 *
	 * @param javaObject
	 *            javaBean
	 * @param templateName
	 *            模板名称
	 * @return 处理后的文本
	 */
	public String process(Object javaObject, String templateName) throws Exception {
		Template template = getTemplate(templateName);
		try (Writer writer = new StringWriter()) {
			template.process(javaObject, writer);
			return writer.toString();
		}
	}
}
