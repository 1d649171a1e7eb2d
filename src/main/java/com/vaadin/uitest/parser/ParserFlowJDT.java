/*
 * Reads Java view sources with the Eclipse JDT parser and resolves bindings against the running
 * class path. It then turns each view's code into a tree of UiComponent nodes under its route.
 * parseView runs two visitor passes over one compilation unit. collectComponents first maps
 * variable names, and the names of non-void methods, to the components that their constructor
 * calls or return statements create. handleMethodInvocations then uses those two per-view maps to
 * attach add(...) arguments as children and to record add...Listener calls on known variables, so
 * the collecting pass must finish first. The views, layouts and components collections belong to
 * the parser instance and are handed out directly by the getters.
 */
package com.vaadin.uitest.parser;

import com.vaadin.flow.component.Tag;
import com.vaadin.flow.component.textfield.TextFieldBase;
import com.vaadin.uitest.model.UiComponent;
import com.vaadin.uitest.model.UiRoute;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.PrimitiveType;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import org.jetbrains.annotations.NotNull;

public class ParserFlowJDT implements Parser {

    private final String[] classpath;

    private final HashMap<String, UiComponent> components = new HashMap<>();

    private final HashMap<String, UiComponent> layouts = new HashMap<>();

    private final List<UiRoute> views = new ArrayList<>();


    /**
     * Builds the class path once, as the java.class.path entries split on colons plus the URL
     * paths of the context class loader when that loader is a URLClassLoader. The set drops
     * duplicates before the array is kept for every later parse.
     */
    public ParserFlowJDT() {
        Set<String> classpathSet = new HashSet<>(Arrays.asList(System.getProperty("java.class.path").split(":")));
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl instanceof URLClassLoader ) {
            for ( URL url: ((URLClassLoader) cl).getURLs())
            {
                classpathSet.add( url.getPath());
            }
        }
        classpath = classpathSet.toArray(new String[0]);
    }


    @Override
    public void parseFile(File javaSource, String srcFolder) throws IOException {
        String content = FileUtils.readFileToString(javaSource, "utf-8");
        CompilationUnit cu = parseSource(srcFolder, content);
        findViewsComponentsAndLayouts(cu, content);

    }



    /**
     * Parses the text with bindings resolved against the stored class path, the given source
     * folder and the running VM's boot class path. A unit name is set because JDT needs one to
     * resolve bindings for source passed as characters, and componentFromConstructor depends on
     * those bindings.
     */
    public CompilationUnit parseSource(String srcFolder, String content) {
        char[] source = content.toCharArray();
        final ASTParser parser = ASTParser.newParser(AST.JLS19);
        parser.setSource(source);
        parser.setKind(ASTParser.K_COMPILATION_UNIT);
        parser.setEnvironment(classpath,
                new String[]{srcFolder}, null, true);
        parser.setUnitName("TestUnit");
        parser.setResolveBindings(true);
        final CompilationUnit cu = (CompilationUnit) parser.createAST(null);
        return cu;
    }


    @Override
    public List<UiRoute> getViews() {
        return views;
    }

    @Override
    public HashMap<String, UiComponent> getLayouts() {
        return layouts;
    }

    @Override
    public HashMap<String, UiComponent> getComponents() {
        return components;
    }




    @Override
    public void parseView(UiRoute view) {
        Map<String, UiComponent> componentsCreatedInMethods = new HashMap<>();
        Map<String, UiComponent> componentVars = new HashMap<>();

        // Collects component creating elements
        // That is:
        // - component constructor calls
        // - return statements that create components
        // - method invocations that call one of the above methods
        // and adds them to the map of components created in methods,
        // componentsCreatedInMethods

        CompilationUnit cu = view.getCompilationUnit();
        // A route without a stored unit is parsed from its source text, with the current directory
        // as the source folder.
        if(cu==null) {
            cu = parseSource( ".", view.getSource() );
        }

        var methodDeclarations = getMethodDeclarations(cu);

        // The collecting pass fills componentVars and componentsCreatedInMethods; the invocation
        // pass only reads them, which is why it must run second.
        collectComponents(view, cu, methodDeclarations, componentsCreatedInMethods, componentVars);

        handleMethodInvocations(view, cu, componentsCreatedInMethods, componentVars);
    }

    private void collectComponents(UiRoute view, CompilationUnit cu,
                                   Set<String> methodDeclarations,
                                   Map<String, UiComponent> componentsCreatedInMethods,
                                   Map<String, UiComponent> componentVars) {
        // Maps a called method's name to the methods that return its result. These callers were
        // visited before the callee's component was known, so the component is pushed to them
        // later.
        Map<String, Set<String>> innerMethodToCallerMethods = new HashMap<>();

        cu.accept(new ASTVisitor() {

            @Override
            public boolean visit(FieldDeclaration node) {
                List<VariableDeclarationFragment> fragments = node.fragments();
                // Each field initialized with a resolvable constructor call becomes a component
                // keyed by the field name. A later declaration or assignment using the same name
                // replaces the entry.
                for (VariableDeclarationFragment fragment : fragments) {
                    String variableName = fragment.getName().getIdentifier();
                    Expression initializer = fragment.getInitializer();
                    if (initializer instanceof ClassInstanceCreation) {
                        UiComponent comp = componentFromConstructor(cu, (ClassInstanceCreation) initializer, variableName, null);

                        if (comp != null) {
                            componentVars.put(variableName, comp);
                            getMethodName(node).ifPresent(name -> {
                                componentsCreatedInMethods.put(name, comp);
                            });
                        }
                    }
                }
                return true;

            }

            @Override
            public boolean visit(Assignment node) {
                // Only plain-name targets count, so this.x = new X() is a field access and is not
                // recorded here.
                if (node.getLeftHandSide() instanceof SimpleName && node.getRightHandSide() instanceof ClassInstanceCreation) {
                    ClassInstanceCreation initializer = (ClassInstanceCreation) node.getRightHandSide();
                    String variableName = ((SimpleName) node.getLeftHandSide()).getIdentifier();
                    UiComponent comp = componentFromConstructor(cu, initializer, variableName, null);

                    if (comp != null) {
                        componentVars.put(variableName, comp);
                        getMethodName(node).ifPresent(name -> {
                            componentsCreatedInMethods.put(name, comp);
                        });
                    }
                }
                return true;
            }

            @Override
            public boolean visit(VariableDeclarationStatement node) {
                List<VariableDeclarationFragment> fragments = node.fragments();
                for( VariableDeclarationFragment fragment: fragments) {
                    String variableName = fragment.getName().getIdentifier();
                    Expression initializer = fragment.getInitializer();
                    if (initializer instanceof ClassInstanceCreation) {
                        UiComponent comp = componentFromConstructor(cu, (ClassInstanceCreation)initializer, variableName, null );

                        if(comp!=null) {
                            componentVars.put(variableName, comp);
                            getMethodName(node).ifPresent(name->{
                                componentsCreatedInMethods.put(name, comp);
                            });
                        }
                    }
                }
                return true;

            }

            @Override
            public boolean visit(ReturnStatement node) {
                UiComponent comp;

                // A returned constructor call is tied to the method that contains the return, so a
                // call to that method in add(...) can stand for the component.
                if (node.getExpression() instanceof ClassInstanceCreation) {
                    ClassInstanceCreation initializer = (ClassInstanceCreation) node.getExpression();

                    String receiver = String.valueOf(node.getExpression());
                    UiComponent parent = receiver.matches("(null|this|super)") ? view : componentVars.get(receiver);
                    comp = componentFromConstructor(cu, initializer, null, parent);

                } else if (node.getExpression() instanceof MethodInvocation) {
                    MethodInvocation method = (MethodInvocation) node.getExpression();
                    // Lookup is by simple method name. If the callee's return has not been visited
                    // yet, this method is recorded as its caller so the component can be filled in
                    // once the callee resolves.
                    comp = componentsCreatedInMethods.getOrDefault(method.getName().getIdentifier(), null);
                    if (comp == null) {
                        getMethodName(node).ifPresent(name -> {
                            innerMethodToCallerMethods.computeIfAbsent(
                                    method.getName().getIdentifier(),
                                    key -> new HashSet<>()
                            ).add(name);
                        });
                    }

                } else {
                    comp = null;
                }

                if (comp != null) {
                    getMethodName(node).ifPresent(name -> {
                        componentsCreatedInMethods.put(name, comp);
                        addComponentsForInvocations(name, comp);
                    });
                }

                return true;
            }

            // Pushes a newly known component to each method recorded as returning the given
            // method's result, and on to their callers in turn. With a() { return b(); } seen
            // before b() { return new Button(); }, resolving b also stores the button for a.
            private void addComponentsForInvocations(String name, UiComponent comp) {
                Set<String> callerMethods = innerMethodToCallerMethods.get(name);
                if (callerMethods == null) {
                    return;
                }

                // A caller that already has this component is not visited again, so a cycle of
                // calls ends.
                callerMethods.forEach(callerMethod -> {
                    if (componentsCreatedInMethods.put(callerMethod, comp) != comp) {
                        addComponentsForInvocations(callerMethod, comp);
                    }
                });
            }

            // Climbs every ancestor and keeps the last match, so for nested declarations the
            // outermost enclosing method listed in methodDeclarations wins. Code outside any such
            // method yields empty and is not keyed to a method.
            private Optional<String> getMethodName(ASTNode node) {
                String methodName = null;

                ASTNode currentParent = node.getParent();
                while(currentParent!=null) {
                    if (currentParent instanceof MethodDeclaration) {
                        final MethodDeclaration currentParentMethodDeclaration = (MethodDeclaration) currentParent;
                        String name = currentParentMethodDeclaration.getName().getIdentifier();
                        if (methodDeclarations.contains(name)) {
                            methodName = name;
                        }
                    }
                    currentParent = currentParent.getParent();
                }

                return Optional.ofNullable(methodName);
            }
        });
    }

    private void handleMethodInvocations(UiRoute view, CompilationUnit cu,
                                         Map<String, UiComponent> componentsCreatedInMethods,
                                         Map<String, UiComponent> componentVars) {
        cu.accept(new ASTVisitor() {
            @Override
            public boolean visit(MethodInvocation node) {
                String methodName = node.getName().getIdentifier();
                if (methodName.equals("add")) {
                    // add(x, y, z)
                    // if expression is var -> get comp from var map
                    // if expression is null|this|super -> Use route as parent

                    String receiver = String.valueOf(node.getExpression());
                    // An unqualified add(...) has no expression, so String.valueOf gives "null"
                    // and the route itself becomes the parent. In layout.add(...), layout is
                    // looked up among the collected variables, and the call is skipped if the name
                    // is unknown.
                    UiComponent parent = receiver.matches("(null|this|super)") ? view : componentVars.get(receiver);

                    if (parent != null) {
                        List<?> args = node.arguments();
                        for (Object argument : args) {
                            UiComponent comp = null;
                            if (argument instanceof SimpleName) {
                                String variableName = ((SimpleName) argument).getFullyQualifiedName();

                                // A variable already attached to this parent under the same name
                                // is not added again, so repeated add(x) calls do not duplicate
                                // the child. The shared component object has its parent reset to
                                // the latest container.
                                if (parent.getChildren().stream().noneMatch(cmp -> variableName.equals(cmp.getVarName())) && componentVars.containsKey(variableName)) {
                                    comp = componentVars.get(variableName);
                                    comp.setParent(parent);
                                }
                            }
                            // If argument is ClassInstanceCreation ->
                            // create new comp from ClassInstanceCreation
                            // add comp to parent
                            else if (argument instanceof ClassInstanceCreation) {
                                comp = componentFromConstructor(cu, (ClassInstanceCreation) argument, null, parent);
                            } else if (argument instanceof MethodInvocation) {
                                MethodInvocation method = (MethodInvocation) argument;

                                // A call to a known component-returning method reuses that
                                // component. An unknown call still yields a placeholder child that
                                // carries only the method name and the parent.
                                if (componentsCreatedInMethods.containsKey(method.getName().getIdentifier())) {
                                    comp = componentsCreatedInMethods.get(method.getName().getIdentifier());
                                } else {
                                    comp = new UiComponent(cu, null, null, parent);
                                    comp.setMethod(method.getName().getFullyQualifiedName());
                                }
                            }

                            if (comp != null) {
                                parent.getChildren().add(comp);
                            }
                        }
                    }
                } else if (methodName.matches("add.*Listener")) {
                    // Listeners attach only when the receiver's printed form is a collected
                    // variable name. So button.addClickListener(...) is recorded, but
                    // getButton().addClickListener(...) is ignored.
                    String variableName = String.valueOf(node.getExpression());


                    if (componentVars.containsKey(variableName)) {
                        UiComponent comp = componentVars.get(variableName);

                        comp.getListeners().add(new UiComponent.UiListener(methodName));
                    }
                }
                // Returning true keeps descending, so add calls nested inside arguments or lambdas
                // are handled as well.
                return super.visit(node);
            }
        });
    }

    @NotNull
    private Set<String> getMethodDeclarations(CompilationUnit cu) {
        Set<String> methodDeclarations = new HashSet<>();
        cu.accept(new ASTVisitor() {
            @Override
            public boolean visit(MethodDeclaration node) {
                Type returnType = node.getReturnType2();
                if (returnType == null || (returnType instanceof PrimitiveType && PrimitiveType.VOID.equals(((PrimitiveType) returnType).getPrimitiveTypeCode()))) {
                    return false;
                }

                // skip methods declared within an add(...) call
                if (isCalledFromAdd(node)) {
                    return false;
                }

                methodDeclarations.add(node.getName().getIdentifier());
                return true;
            }
        });
        return methodDeclarations;
    }

    /**
     * Walks every ancestor, so a method in an anonymous class anywhere inside an add(...) argument
     * counts, however deeply it is nested.
     */
    private boolean isCalledFromAdd(ASTNode node) {
        ASTNode currentParent = node.getParent();
        while (currentParent != null) {
            if (currentParent instanceof MethodInvocation) {
                final MethodInvocation currentParentMethodInvocation = (MethodInvocation) currentParent;
                if ("add".equals(currentParentMethodInvocation.getName().getIdentifier())) {
                    return true;
                }
            }
            currentParent = currentParent.getParent();
        }
        return false;
    }


    // Creates a component from a constructor call
    // Set name -> variableName
    private UiComponent componentFromConstructor(CompilationUnit cu, ClassInstanceCreation creation, String variableName, UiComponent parent) {
        IMethodBinding constructorBinding = creation.resolveConstructorBinding();
        ITypeBinding resolveBinding = creation.getType().resolveBinding();

        // An unresolved type, such as a class absent from the class path, yields no component.
        // Callers then record nothing for that variable or argument.
        if (resolveBinding == null) {
            return null;
        }

        String componentName = resolveBinding.getQualifiedName();
        // The value read through getAnnotationValue for Tag becomes the tag name, and the
        // UiComponent constructor strips its surrounding quotes.
        String tagName = (String)getAnnotationValue(resolveBinding, Tag.class, "value");

        UiComponent comp = new UiComponent(cu, componentName, tagName, parent);
        comp.setVarName(variableName);


        // Get property names for arguments
        List<Expression> arguments = creation.arguments();
        String[] parameterNames = null;
        if (constructorBinding != null) {
            parameterNames = constructorBinding.getParameterNames();
        } else {
            parameterNames = new String[0];
        }


        // Any argument whose type cannot be resolved discards the whole component. String
        // arguments become properties keyed by the constructor's parameter name, or argN when no
        // name is available, with surrounding quotes removed. For example, new Button("Save") with
        // an unresolved constructor gives arg0=Save.
        for( int i = 0; i<arguments.size(); i++) {
            Expression arg = arguments.get(i);
            ITypeBinding argType = arg.resolveTypeBinding();
            if (argType == null) {
                return null;
            }
            String parameterType = argType.getName();
            if ("String".equals(parameterType)) {
                String argumentValue = String.valueOf(arguments.get(i));
                argumentValue = argumentValue.replaceFirst("\"(.*)\"", "$1");
                String parameterName = parameterNames.length > i ? parameterNames[i] : "arg"+i;
                comp.getProperties().put(parameterName, argumentValue);
            }
        }


        // Marks the component as a field when the hasClass check against TextFieldBase passes;
        // otherwise isField stays null.
        if (hasClass(resolveBinding, TextFieldBase.class)) {
            comp.setField(true);
        }

        return comp;
    }

}
