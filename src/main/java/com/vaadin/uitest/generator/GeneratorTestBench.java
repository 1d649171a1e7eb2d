/*
 * Generates a TestBench JUnit 5 integration test for one UI route. It builds the test as an
 * Eclipse JDT syntax tree, formats it and writes it under the tests folder. generateTest works out
 * the file and package names, resets the per-file naming state and calls createTestClassUnit. That
 * method emits URL and VIEW fields, a setup method that opens the view and can fill a login form,
 * a log helper, and one test method. visitChildren fills the test method from the route's
 * component tree, declaring a located element variable for each component, asserting it exists and
 * adding placeholder value and event calls. The counters, selectors and imports fields carry state
 * through that walk, so generateTest must create counters and selectors before createTestClassUnit
 * runs.
 */
package com.vaadin.uitest.generator;

import com.vaadin.testbench.TestBenchElement;
import com.vaadin.uitest.ai.LLMService;
import com.vaadin.uitest.model.UiComponent;
import com.vaadin.uitest.model.UiLogin;
import com.vaadin.uitest.model.UiRoute;

import java.beans.Introspector;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.descriptor.PluginDescriptor;
import org.apache.maven.project.MavenProject;
import org.eclipse.jdt.core.ToolFactory;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MarkerAnnotation;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.PackageDeclaration;
import org.eclipse.jdt.core.dom.PrimitiveType;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.TypeLiteral;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import org.eclipse.jdt.core.formatter.CodeFormatter;
import org.eclipse.jface.text.Document;
import org.eclipse.text.edits.TextEdit;

public class GeneratorTestBench implements Generator {
	
	 /**
	  * Maven's conventional test source root, relative to the project directory.
	  */
	 public static final String TEST_FOLDER = "src/test/java";
	
	 /**
	  * Fully qualified TestBenchElement name. It is always imported, because the root variable and
	  * the login variables use its simple name and it is the fallback element type.
	  */
	 private  static final String TB_ELEMENT = TestBenchElement.class.getName();

	  /**
	   * Maps each base or suffixed variable name to how many times it has been handed out in the
	   * current test method, which keeps generated variable names unique.
	   */
	  private HashMap<String,Integer> counters;
	  /**
	   * Maps a selector path, such as >"vaadin-button", to how many elements were already located
	   * through it. That count becomes the index passed to get().
	   */
	  private HashMap<String,Integer> selectors;
	  /**
	   * Fully qualified class names to import in the generated file. Because it is a set, a class
	   * added many times is imported once, but the import order follows hash iteration.
	   */
	  private Set<String> imports;
	 

	  /**
	   * Formats with JDT's code formatter using default options (the empty map), at indent level
	   * zero, with the platform line separator. The formatter returns a TextEdit, not a string, so
	   * the edit is applied to a JFace Document and the result is read back.
	   */
	  private String prettyPrint(String source) throws Exception {
	    // Might throw org.eclipse.text.edits.MalformedTreeException; not checked!
	    CodeFormatter formatter = ToolFactory.createCodeFormatter(Collections.emptyMap());
	    TextEdit textEdit = formatter.format(
	        CodeFormatter.K_COMPILATION_UNIT,
	        // A compilation unit (complete class declaration, or sequence of top-level class declarations)
	        source,
	        0,
	        source.length(),
	        0, // indent level
	        System.lineSeparator());

	    // The edit's offsets refer to source, so the edit must be applied to a document built from
	    // that same string.
	    Document document = new Document(source);
	    textEdit.apply(document);
	    return document.get();
	  }
	  
	  @Override
	  public void generateTest(LLMService service, UiRoute view,
	      UiComponent layout, File testsDir, boolean keep, UiLogin login) throws Exception {
	    // Class name of the test
	    String testName = view.getClassName()+"IT";
	    // For the view class "com.example.MainView": testName is "com.example.MainViewIT", the
	    // file is "com/example/MainViewIT.java", the package is "com.example" and the simple test
	    // name is "MainViewIT".
	    String fileName = testName.replace('.', '/') + ".java";
	    // A name without a dot gives an empty package, so the class goes in the default package
	    // and the file sits directly in testsDir.
	    String packageName = testName.contains(".") ? testName.replaceFirst("(.*)\\..*", "$1") : "";
	    String testSimpleName = testName.replaceFirst(".*\\.", "");
	    String viewSimpleName = view.getClassName().replaceFirst(".*\\.", "");
	    File file = new File(testsDir, fileName);
	    // Path of the file relative to testsDir, used only in the console messages.
	    String relativeName = testsDir.toURI().relativize(file.toURI()).toString();
	
	    // With keep set, an existing test file is left as it is. Without keep, it is overwritten.
	    if (file.exists() && keep) {
	      System.out.println("Test already exists for view: " + view.getSimpleName() + " " + relativeName);
	      return;
	    }
	
	    System.out.println("Writing TB test for view: " + view.getSimpleName() + " " + relativeName);
	
	    // Init state
	    counters = new HashMap<>();
	    // Both maps are per file. Counts left over from an earlier view would otherwise add name
	    // suffixes and shift get() indexes in this file.
	    selectors = new HashMap<>();
	
	    // Create parent folders as necessary
	    FileUtils.createParentDirectories(file);
	
	    
	    // The third argument becomes the generated class name. The tree's text form is reformatted
	    // by prettyPrint and then written as UTF-8.
	    String source = createTestClassUnit(packageName, viewSimpleName, testSimpleName, view, layout, login).toString();
	    source = prettyPrint(source);
	    FileUtils.writeStringToFile(file, source, "utf-8");
	  }

	  public CompilationUnit createTestClassUnit(String namespace, String className, String testName, UiRoute route, UiComponent layout, UiLogin login) throws Exception{


	    // Every node below is created from this one AST instance; JDT rejects a child node that
	    // belongs to a different AST.
	    AST ast = AST.newAST(AST.JLS19, true);
	    CompilationUnit cu = ast.newCompilationUnit();
	    // Namespace/package
	    if (!namespace.isBlank()) {
	      // A blank namespace means the default package, so no package declaration is set.
	      PackageDeclaration packageDeclaration = ast.newPackageDeclaration();
	      packageDeclaration.setName(ast.newName(namespace));
	      cu.setPackage(packageDeclaration);
	    } else {
	      cu.setPackage(null);
	    }

	    // Imports are reset for each unit. The five initial entries cover the fixed parts of the
	    // class: the annotations, the base class, Assertions and TestBenchElement. visitChildren
	    // adds element classes later.
	    imports = new HashSet<>(Arrays.asList(new String[]{
	        "org.junit.jupiter.api.Assertions",
	        "org.junit.jupiter.api.BeforeEach",
	        "com.vaadin.testbench.BrowserTestBase",
	        "com.vaadin.testbench.BrowserTest",
	        TB_ELEMENT
	    }));

	    // Class declaration.
	    TypeDeclaration typeDeclaration = ast.newTypeDeclaration();
	    typeDeclaration.setName(ast.newSimpleName(testName));
	    // The superclass is named by its simple name, which resolves through the BrowserTestBase
	    // import above.
	    Name superClassName = ast.newName("BrowserTestBase");
	    typeDeclaration.setSuperclassType(ast.newSimpleType(superClassName));
	    cu.types().add(typeDeclaration);


	    StringLiteral urlLiteral = ast.newStringLiteral();
	    urlLiteral.setLiteralValue("http://localhost:8080/");
	    VariableDeclarationFragment fragment = ast.newVariableDeclarationFragment();
	    fragment.setName(ast.newSimpleName("URL"));
	    fragment.setInitializer(urlLiteral);
	    FieldDeclaration fieldDeclaration = ast.newFieldDeclaration(fragment);
	    fieldDeclaration.setType(ast.newSimpleType(ast.newSimpleName("String")));
	    fieldDeclaration.modifiers().add(ast.newModifier(Modifier.ModifierKeyword.PRIVATE_KEYWORD));
	    fieldDeclaration.modifiers().add(ast.newModifier(Modifier.ModifierKeyword.STATIC_KEYWORD));
	    typeDeclaration.bodyDeclarations().add(fieldDeclaration);
	    
	    urlLiteral = ast.newStringLiteral();
	    // VIEW holds the route path. When the route is null it is an empty string, so the test
	    // opens URL alone.
	    urlLiteral.setLiteralValue(route.getRoute() == null ? "" : route.getRoute());
	    fragment = ast.newVariableDeclarationFragment();
	    fragment.setName(ast.newSimpleName("VIEW"));
	    fragment.setInitializer(urlLiteral);
	    fieldDeclaration = ast.newFieldDeclaration(fragment);
	    fieldDeclaration.setType(ast.newSimpleType(ast.newSimpleName("String")));
	    fieldDeclaration.modifiers().add(ast.newModifier(Modifier.ModifierKeyword.PRIVATE_KEYWORD));
	    fieldDeclaration.modifiers().add(ast.newModifier(Modifier.ModifierKeyword.STATIC_KEYWORD));
	    typeDeclaration.bodyDeclarations().add(fieldDeclaration);

	    
	    // BeforeEach setup
	    MethodDeclaration setupMethod = ast.newMethodDeclaration();
	    MarkerAnnotation beforeEachAnnotation = ast.newMarkerAnnotation();
	    beforeEachAnnotation.setTypeName(ast.newSimpleName("BeforeEach"));
	    setupMethod.modifiers().add(beforeEachAnnotation);
	    setupMethod.setReturnType2(ast.newPrimitiveType(PrimitiveType.VOID));
	    setupMethod.setName(ast.newSimpleName("setup"));
	    Block setupBlock = ast.newBlock();
	    setupMethod.setBody(setupBlock);
	    typeDeclaration.bodyDeclarations().add(setupMethod);
	    
	    MethodInvocation driverInvocation = ast.newMethodInvocation();
	    driverInvocation.setName(ast.newSimpleName("getDriver"));
	    MethodInvocation getInvocation = ast.newMethodInvocation();
	    getInvocation.setName(ast.newSimpleName("get"));
	    
	    InfixExpression urlExpression = ast.newInfixExpression();
	    urlExpression.setLeftOperand(ast.newSimpleName("URL"));
	    urlExpression.setOperator(InfixExpression.Operator.PLUS);
	    urlExpression.setRightOperand(ast.newSimpleName("VIEW"));
	    
	    getInvocation.arguments().add(urlExpression);
	    getInvocation.setExpression(driverInvocation);
	    
	    ExpressionStatement statement = ast.newExpressionStatement(getInvocation);
	    setupBlock.statements().add(statement);
	    
	    // Login statements are added only when a login value exists. They come after the
	    // navigation so they act on the loaded page.
	    if (login != null && login.getLogin() != null) {
	    	addLoginStatemens(ast, setupBlock, login);
	    }

	    // Log function
	    MethodDeclaration method = ast.newMethodDeclaration();
	    method.setName(ast.newSimpleName("log"));
	    method.setReturnType2(ast.newPrimitiveType(PrimitiveType.VOID));
	    SingleVariableDeclaration param = ast.newSingleVariableDeclaration();
	    param.setType(ast.newSimpleType(ast.newSimpleName("String")));
	    param.setName(ast.newSimpleName("msg"));
	    method.parameters().add(param);

	    MethodInvocation println = ast.newMethodInvocation();
	    FieldAccess fieldAccess = ast.newFieldAccess();
	    fieldAccess.setExpression(ast.newSimpleName("System"));
	    fieldAccess.setName(ast.newSimpleName("out"));
	    println.setExpression(fieldAccess);
	    println.setName(ast.newSimpleName("println"));

	    MethodInvocation getClassCall = ast.newMethodInvocation();
	    getClassCall.setExpression(ast.newThisExpression());
	    getClassCall.setName(ast.newSimpleName("getClass"));

	    MethodInvocation getSimpleNameCall = ast.newMethodInvocation();
	    getSimpleNameCall.setExpression(getClassCall);
	    getSimpleNameCall.setName(ast.newSimpleName("getSimpleName"));

	    InfixExpression infixExpr = ast.newInfixExpression();
	    infixExpr.setOperator(InfixExpression.Operator.PLUS);
	    infixExpr.setLeftOperand(getSimpleNameCall);
	    StringLiteral separator = ast.newStringLiteral();
	    separator.setLiteralValue(" -> ");
	    infixExpr.setRightOperand(separator);
	    // extendedOperands adds the third operand, so the argument is one a + b + c chain and not
	    // a nested expression.
	    infixExpr.extendedOperands().add(ast.newSimpleName("msg"));

	    println.arguments().add(infixExpr);

	    ExpressionStatement printStmt = ast.newExpressionStatement(println);

	    Block block = ast.newBlock();
	    block.statements().add(printStmt);
	    method.setBody(block);
	    typeDeclaration.bodyDeclarations().add(method);


	    // Test annotation
	    MethodDeclaration methodDeclaration = ast.newMethodDeclaration();
	    // The test method is a package-private void test() with no parameters. visitChildren fills
	    // its body after the root lookup.
	    MarkerAnnotation testAnnotation = ast.newMarkerAnnotation();
	    testAnnotation.setTypeName(ast.newSimpleName("BrowserTest"));
	    methodDeclaration.setName(ast.newSimpleName("test"));
	    methodDeclaration.setReturnType2(ast.newPrimitiveType(PrimitiveType.VOID));
	    Block testBlock = ast.newBlock();
	    methodDeclaration.setBody(testBlock);

	    // Add annotations and method
	    methodDeclaration.modifiers().add(testAnnotation);
	    typeDeclaration.bodyDeclarations().add(methodDeclaration);

	    fragment = ast.newVariableDeclarationFragment();
	    // The root variable is the search context for the top-level components of the route.
	    fragment.setName(ast.newSimpleName("root"));


	    MethodInvocation $Invocation = ast.newMethodInvocation();
	    $Invocation.setName(ast.newSimpleName("$"));
	    // With an app layout whose element class is found, root is its content element, so child
	    // lookups stay inside the content area. Otherwise root is the first element with the
	    // layout's tag, or "body" when there is no layout or tag.
	    String tbElement = layout != null && "vaadin-app-layout".equals(layout.getTagName())
	        ? componentToTBElement(layout.getComponent()) : null;
	    boolean hasAppLayout = tbElement != null;
	    if (hasAppLayout) {
	      TypeLiteral typeLiteral = ast.newTypeLiteral();
	      imports.add(tbElement);
	      // The class literal uses the simple name, which is why the full element class name was
	      // added to imports just above.
	      typeLiteral.setType(ast.newSimpleType(ast.newName(simpleName(tbElement))));
	      $Invocation.arguments().add(typeLiteral);
	    } else {
	      StringLiteral literal = ast.newStringLiteral();
	      String selector = layout == null || layout.getTagName() == null ? "body" : layout.getTagName();
	      literal.setLiteralValue(selector);
	      $Invocation.arguments().add(literal);
	    }
	    // first() takes the first matching element on the page.
	    MethodInvocation firstInvocation = ast.newMethodInvocation();
	    firstInvocation.setName(ast.newSimpleName("first"));
	    firstInvocation.setExpression($Invocation);

	    if (hasAppLayout) {
	      MethodInvocation contentInvocation = ast.newMethodInvocation();
	      contentInvocation.setName(ast.newSimpleName("getContent"));
	      contentInvocation.setExpression(firstInvocation);
	      // The app layout element's getContent() becomes root, while root is still declared with
	      // the generic TestBenchElement type.
	      fragment.setInitializer(contentInvocation);
	    } else {
	      fragment.setInitializer(firstInvocation);
	    }
	    
	    VariableDeclarationStatement vstatement = ast.newVariableDeclarationStatement(fragment);
	    // The declared type is TestBenchElement's simple name whichever element class was located.
	    vstatement.setType(ast.newSimpleType(ast.newSimpleName(simpleName(TB_ELEMENT))));
	    testBlock.statements().add(vstatement);
	    
	    // Counters start again from zero for the test method. The selectors map is not reset here.
	    counters = new HashMap<>();
	    // The walk starts at the route's children, with "root" as the parent variable and an empty
	    // selector path.
	    visitChildren(route.getChildren(), "root", "", testBlock, ast);
	    
	    // Create imports
	    for (String name :  imports) {
	      ImportDeclaration importDeclaration = ast.newImportDeclaration();
	      importDeclaration.setName(ast.newName(name));
	      cu.imports().add(importDeclaration);
	    }
	    
	    return cu;
	  }

	  /**
	   * Appends six statements to setup. They look up the login field, the password field and the
	   * button, each as TestBenchElement x = $("selector").get(0). Then they set the "value"
	   * property of the two fields to the login and password strings, and click the button. The
	   * fixed names login, pass and button live in the setup scope, apart from the test method's
	   * variables. $ is called unqualified, so each lookup searches the whole page, and get(0)
	   * takes the first match.
	   */
	  protected void addLoginStatemens(AST ast, Block setupBlock, UiLogin login) {
		  VariableDeclarationFragment loginFragment = ast.newVariableDeclarationFragment();
		    loginFragment.setName(ast.newSimpleName("login"));
		    MethodInvocation $LoginInvocation = ast.newMethodInvocation();
		    $LoginInvocation.setName(ast.newSimpleName("$"));
		    StringLiteral loginLiteral = ast.newStringLiteral();
		    loginLiteral.setLiteralValue(login.getLoginSelector());
		    $LoginInvocation.arguments().add(loginLiteral);
		    MethodInvocation loginFirstInvocation = ast.newMethodInvocation();
		    loginFirstInvocation.setName(ast.newSimpleName("get"));
		    loginFirstInvocation.setExpression($LoginInvocation);
		    NumberLiteral loginIndex = ast.newNumberLiteral("0");
		    loginFirstInvocation.arguments().add(loginIndex);
		    loginFragment.setInitializer(loginFirstInvocation);
		    VariableDeclarationStatement loginStatement = ast.newVariableDeclarationStatement(loginFragment);
		    // The simple name resolves through the TB_ELEMENT import that createTestClassUnit
		    // always adds.
		    loginStatement.setType(ast.newSimpleType(ast.newSimpleName("TestBenchElement")));
		    setupBlock.statements().add(loginStatement);

		    // Generates login.setProperty("value", <login>), which sets the element's value
		    // property directly instead of typing keys.
		    MethodInvocation loginSetValueInvocation = ast.newMethodInvocation();
		    loginSetValueInvocation.setName(ast.newSimpleName("setProperty"));
		    loginSetValueInvocation.setExpression(ast.newSimpleName("login"));
		    StringLiteral propertyLiteral = ast.newStringLiteral();
		    propertyLiteral.setLiteralValue("value");
		    StringLiteral loginValueLiteral = ast.newStringLiteral();
		    loginValueLiteral.setLiteralValue(login.getLogin());
		    loginSetValueInvocation.arguments().add(propertyLiteral);
		    loginSetValueInvocation.arguments().add(loginValueLiteral);
		    ExpressionStatement setLoginValueStatement = ast.newExpressionStatement(loginSetValueInvocation);
		    setupBlock.statements().add(setLoginValueStatement);

		    VariableDeclarationFragment passFragment = ast.newVariableDeclarationFragment();
		    passFragment.setName(ast.newSimpleName("pass"));
		    MethodInvocation $PassInvocation = ast.newMethodInvocation();
		    $PassInvocation.setName(ast.newSimpleName("$"));
		    StringLiteral passLiteral = ast.newStringLiteral();
		    passLiteral.setLiteralValue(login.getPasswordSelector());
		    $PassInvocation.arguments().add(passLiteral);
		    MethodInvocation passFirstInvocation = ast.newMethodInvocation();
		    passFirstInvocation.setName(ast.newSimpleName("get"));
		    passFirstInvocation.setExpression($PassInvocation);
		    NumberLiteral passIndex = ast.newNumberLiteral("0");
		    passFirstInvocation.arguments().add(passIndex);
		    passFragment.setInitializer(passFirstInvocation);
		    VariableDeclarationStatement passStatement = ast.newVariableDeclarationStatement(passFragment);
		    passStatement.setType(ast.newSimpleType(ast.newSimpleName("TestBenchElement")));
		    setupBlock.statements().add(passStatement);

		    MethodInvocation passSetValueInvocation = ast.newMethodInvocation();
		    passSetValueInvocation.setName(ast.newSimpleName("setProperty"));
		    passSetValueInvocation.setExpression(ast.newSimpleName("pass"));
		    propertyLiteral = ast.newStringLiteral();
		    propertyLiteral.setLiteralValue("value");
		    StringLiteral passValueLiteral = ast.newStringLiteral();
		    passValueLiteral.setLiteralValue(login.getPassword());
		    passSetValueInvocation.arguments().add(propertyLiteral);
		    passSetValueInvocation.arguments().add(passValueLiteral);
		    ExpressionStatement setPassValueStatement = ast.newExpressionStatement(passSetValueInvocation);
		    setupBlock.statements().add(setPassValueStatement);

		    // Button click
		    VariableDeclarationFragment buttonFragment = ast.newVariableDeclarationFragment();
		    buttonFragment.setName(ast.newSimpleName("button"));
		    MethodInvocation $ButtonInvocation = ast.newMethodInvocation();
		    $ButtonInvocation.setName(ast.newSimpleName("$"));
		    StringLiteral buttonLiteral = ast.newStringLiteral();
		    buttonLiteral.setLiteralValue(login.getButtonSelector());
		    $ButtonInvocation.arguments().add(buttonLiteral);
		    MethodInvocation buttonFirstInvocation = ast.newMethodInvocation();
		    buttonFirstInvocation.setName(ast.newSimpleName("get"));
		    buttonFirstInvocation.setExpression($ButtonInvocation);
		    NumberLiteral buttonIndex = ast.newNumberLiteral("0");
		    buttonFirstInvocation.arguments().add(buttonIndex);
		    buttonFragment.setInitializer(buttonFirstInvocation);
		    VariableDeclarationStatement buttonStatement = ast.newVariableDeclarationStatement(buttonFragment);
		    buttonStatement.setType(ast.newSimpleType(ast.newSimpleName("TestBenchElement")));
		    setupBlock.statements().add(buttonStatement);

		    // The click comes last, so both fields are filled before the form is submitted.
		    MethodInvocation buttonClickInvocation = ast.newMethodInvocation();
		    buttonClickInvocation.setName(ast.newSimpleName("click"));
		    buttonClickInvocation.setExpression(ast.newSimpleName("button"));
		    ExpressionStatement buttonClickStatement = ast.newExpressionStatement(buttonClickInvocation);
		    setupBlock.statements().add(buttonClickStatement);
	}
	
	  /**
	   * Introspector lowercases only the first letter, so "MainView" becomes "mainView". When the
	   * first two letters are both upper case, the name is returned as it is, so "URLView" stays
	   * "URLView".
	   */
	  private String decapitalize(String str) {
	    return Introspector.decapitalize(str);
	  }

	  /**
	   * Each hyphen-separated part gets an upper-case first letter and the rest in lower case, so
	   * "vaadin-text-field" becomes "VaadinTextField". The result starts with an upper-case
	   * letter.
	   */
	  private String dehyphenize(String str) {
	     return Arrays.stream(str.split("\\-"))
	            .map(s -> Character.toUpperCase(s.charAt(0)) + s.substring(1).toLowerCase())
	            .collect(Collectors.joining());
	  }

	  /**
	   * The base name comes from the first available source: an explicit varName, then the
	   * decapitalized simple class name, then the dehyphenized tag, and finally "foo". The first
	   * use of a base name returns it unchanged, and later uses get a numeric suffix.
	   */
	  private String computeVarName(UiComponent comp) {
	    String v;
	    if (comp.getVarName() != null) {
	      v = comp.getVarName();
	    } else if (comp.getClassName() != null) {
	      v = decapitalize(comp.getClassName().replaceFirst(".*\\.", ""));
	    } else if (comp.getTagName() != null) {
	      v = dehyphenize(comp.getTagName());
	    } else {
	      v = "foo";
	    }
	
	    // Trace for "button": the first call sees no count, stores 1 and returns "button". The
	    // second call sees 1, stores 2 and returns "button_2". The third call returns "button_3".
	    int c = counters.get(v) == null ? 0 : counters.get(v);
	    counters.put(v, c+1);
	    return c == 0 ? v : getVarNameWithIndex(v, c);
	  }

	  /**
	   * Called only with zeroBasedIndex >= 1, so the first repeat of "button" becomes "button_2".
	   * The suffixed name is stored in counters as well. If a name already equals the suffixed
	   * form, the loop takes the next index, e.g. "button_3".
	   */
	  private String getVarNameWithIndex(String varName, int zeroBasedIndex) {
	    String varNameWithIndex = varName+"_"+(zeroBasedIndex+1);
	    while (counters.containsKey(varNameWithIndex)) {
	      zeroBasedIndex++;
	      varNameWithIndex = varName+"_"+(zeroBasedIndex+1);
	    }
	    // The suffixed name is stored with count 1. A later component whose explicit varName is
	    // "button_2" therefore gets "button_2_2" through computeVarName.
	    counters.put(varNameWithIndex, 1);
	    return varNameWithIndex;
	  }

	  /**
	   * For each component with a tag, emits Type name = parent.$(Type.class or "tag").get(n);
	   * followed by Assertions.assertNotNull(name);. It then adds placeholder value and event
	   * calls and recurses, with this variable as the parent. A component without a tag gets only
	   * a log call, and its children are not visited.
	   */
	  private void visitChildren(List<UiComponent> children, String rootVar, String rootPath, Block block, AST ast) throws Exception {
        for (int i = 0; i < children.size(); i++) {
	      UiComponent comp = children.get(i);
	      if (comp.getTagName() == null) {
	        addComment(block, ast, "TODO: implement testing component returned in method "+comp);
	      } else {
	        String varName = computeVarName(comp);
	        // Null when the class name is null or no matching TestBench element class can be
	        // loaded.
	        String tbElm = componentToTBElement(comp.getClassName());

	        // Find component fragment
	        VariableDeclarationFragment fragment = ast.newVariableDeclarationFragment();
	        fragment.setName(ast.newSimpleName(varName));
	        VariableDeclarationStatement findStatement = ast.newVariableDeclarationStatement(fragment);
	        // Without a typed element class, a generic TestBenchElement is located by its tag
	        // name.
	        String cElmName = tbElm != null ? tbElm : "com.vaadin.testbench.TestBenchElement";
	        imports.add(cElmName);
	        findStatement.setType(ast.newSimpleType(ast.newSimpleName(simpleName(cElmName))));
	        
	        // Selector path used to compute the index of the element among its siblings
	        String path = rootPath + ">";
	        
	        // $
	        MethodInvocation dollarMethod = ast.newMethodInvocation();
	        dollarMethod.setExpression(ast.newSimpleName(rootVar));
	        dollarMethod.setName(ast.newSimpleName("$"));
	        if (tbElm == null) {
	          StringLiteral selector = ast.newStringLiteral();
	          selector.setLiteralValue(comp.getTagName());
	          dollarMethod.arguments().add(selector);
	          // Appending the node uses its text form, which keeps the quotes around the tag. Tag
	          // selectors and class selectors therefore never share a path key.
	          path = path + selector;
	        } else {
	          TypeLiteral classArg = ast.newTypeLiteral();
	          classArg.setType(ast.newSimpleType(ast.newSimpleName(simpleName(cElmName))));
	          dollarMethod.arguments().add(classArg);
	          path = path + classArg;
	        }
	
	        // get
	        MethodInvocation getMethod = ast.newMethodInvocation();
	        getMethod.setExpression(dollarMethod);
	        // n counts the elements already located with the same selector under the same parent
	        // path. The second button under root gets 1, so the generated call is get(1).
	        int n = computeNth(path);
	        getMethod.setName(ast.newSimpleName("get"));
	        getMethod.arguments().add(ast.newNumberLiteral(""+n));
	        fragment.setInitializer(getMethod);
	        // The declaration is added after its initializer is complete, and it comes before the
	        // assertion that references the variable.
	        block.statements().add(findStatement);
	        // The variable is passed by name, not as a string, so the call reads
	        // Assertions.assertNotNull(button).
	        callMethod(block, ast, "Assertions", "assertNotNull", null, varName);
	
	        // Set value on field
	        if (comp.isField() != null && comp.isField()) {
	          addComment(block, ast, "TODO: send proper values to "+varName+" "+comp);
	          if (tbElm == null) {
	            // The placeholder value is "<varName>-value", for example "textField-value".
	            // Generic elements get keystrokes followed by blur(), and typed elements get
	            // setValue.
	            callMethod(block, ast, varName, "sendKeys", varName + "-value", null);
	            callMethod(block, ast, varName, "blur", null, null);
	          } else {
	            callMethod(block, ast, varName, "setValue", varName + "-value", null);
	          }
	        }
	
	        // Fire events on component
	        for (UiComponent.UiListener listener : comp.getListeners()) {
	          String event = listener.getEventName();
	          addComment(block, ast, "TODO: implement test for "+listener.getEventMethod()+" ("+event+") in component "+comp);
	          // The event name is the only argument, so the call reads
	          // button.dispatchEvent("click").
	          callMethod(block, ast, varName, "dispatchEvent", event, null);
	        }
	        // Adding [n] makes the indexes of descendants separate for each parent instance.
	        // Children of the second button use a path that starts with >"vaadin-button"[1].
	        visitChildren(comp.getChildren(), varName, path + "[" + n + "]", block, ast);
	      }
	    }
	  }

	  /**
	   * Returns the count before incrementing it, so the first lookup on a path gets 0.
	   */
	  private int computeNth(String path) {
	    int i = selectors.get(path) == null ? 0 : selectors.get(path);
	    selectors.put(path, i+1);
	    return i;
	  }

	  /**
	   * Emits [varName.]methodName(["argValue"][, argVariable]);. A null varName gives an
	   * unqualified call, and a string literal argument comes before a variable argument.
	   */
	  private void callMethod(Block block, AST ast, String varName, String methodName, String argValue, String argVariable) {
	    MethodInvocation  method = ast.newMethodInvocation();
	    if (varName != null) {
	      method.setExpression(ast.newSimpleName(varName));
	    }
	    method.setName(ast.newSimpleName(methodName));
	    if (argValue != null) {
	      StringLiteral argument = ast.newStringLiteral();
	      argument.setLiteralValue(argValue);
	      method.arguments().add(argument);
	    }
	    if (argVariable != null) {
	      SimpleName argument = ast.newSimpleName(argVariable);
	      method.arguments().add(argument);
	    }
	    ExpressionStatement statement = ast.newExpressionStatement(method);
	    block.statements().add(statement);
	  }

	  private void addComment(Block block, AST ast, String msg) {
		  // The message becomes a generated log("...") call, so it is printed when the test runs
		  // rather than appearing as a source comment.
		  callMethod(block, ast, null, "log", msg, null);
	  }

	  /**
	   * "com.vaadin.flow.component.button.Button" maps to
	   * "com.vaadin.flow.component.button.testbench.ButtonElement". The mapped name is returned
	   * only if the generator can load it with Class.forName, which also initializes the class. It
	   * returns null for null input or a class that is not found. A name without a dot does not
	   * match the pattern and is checked unchanged.
	   */
	  private String componentToTBElement(String fullName) {
	    if (fullName != null) {
	      String clz = fullName.replaceFirst("^(.*)\\.([^\\.]+)$","$1.testbench.$2Element");
	      try {
	        Class.forName(clz);
	        return clz;
	      } catch (ClassNotFoundException e) {
	        return null;
	      }
	    }
	    return null;
	  }

	  /**
	   * Drops everything up to the last dot, so "a.b.C" becomes "C". A name without a dot is
	   * returned unchanged.
	   */
	  private String simpleName(String fullName) {
	    return fullName.replaceFirst(".*\\.", "");
	  }
	  
	  /**
	   * Delegates to the four-argument addTestDependency with group com.vaadin, artifact
	   * vaadin-testbench-junit5 and null as the last argument.
	   */
	  @Override
	  public void addTestDependency(PluginDescriptor plugin, MavenProject project)
	      throws MojoExecutionException {
	    addTestDependency(project, "com.vaadin", "vaadin-testbench-junit5", null);
	  }

	}
