/*
 * Builds, once when the class loads, a JSON tree of localized help entries for the process
 * modeler: a modeler item, a user-task item, and two lists of script functions. Each entry's
 * description is HTML stitched together from bundle keys derived from the entry's type, and any
 * section whose text resolves empty is dropped. Script entries come from scanning a generated
 * template script for function names and from reflecting over QueryExecutor's declared methods.
 * Every bundle lookup goes through i18n, which turns failures into empty strings.
 */
package br.com.meldaria.workflow.model.helper;

import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.workflow.programmabletask.ProgrammableTaskExecutor;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.StringUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModelerTutorialHelper
{
	/**
	 * Public, mutable and shared; it holds four items, in the order the static block adds them.
	 */
	public static JsonArray modelerTutorial = new JsonArray();

	static
	{
	    modelerTutorial.add(getTutorialItem("modeler"));
		modelerTutorial.add(getTutorialItem("userTask"));
		modelerTutorial.add(getTutorialItem("script"));
		modelerTutorial.add(getTutorialItem("serviceTask"));
	}
	
	/**
	 * For "modeler" and "userTask" the children are fixed sub-items, and for "script" and
	 * "serviceTask" they are built from a template script. Any other type yields only a name and a
	 * description, and an empty type yields an empty object.
	 */
	private static JsonObject getTutorialItem(String type) {
	    JsonObject tutorial = new JsonObject();
	    
	    if (!StringUtils.isEmpty(type)) {
	        tutorial.addProperty("name", i18n(type + ".name"));
	        
	        String description = getTutorialDescription(type);
	        if (!StringUtils.isEmpty(description)) tutorial.addProperty("description", description);
	        
	        JsonArray subItens = new JsonArray();
	        if ("modeler".equals(type) || "userTask".equals(type) || "modeler".equals(type)) {
	        	
	        	if ("modeler".equals(type)) {
	                tutorial.addProperty("type", "modeler");
	        		JsonObject item = getTutorialSubItem(type + ".find");
	                subItens.add(item);
	        	}else if ("userTask".equals(type)) {
                    tutorial.addProperty("type", "userTask");
                    JsonObject item = getTutorialSubItem(type + ".variable");
                    // The variable sub-item gets its own nested children, giving a three-level
                    // tree: userTask, then userTask.variable, then its search and listOption
                    // entries.
                    JsonArray itemfilho = new JsonArray();
                    itemfilho.add(getTutorialSubItem("userTask.variable.search"));
                    itemfilho.add(getTutorialSubItem("userTask.variable.listOption"));
                    item.add("children", itemfilho);
                    subItens.add(item);
                }
	            
                tutorial.add("children", subItens);
	        }else if ("script".equals(type)) {
                tutorial.addProperty("type", "script");
	            tutorial.add("children", getScriptTutorial("SequenceFlow", "javascript"));
	        }else if ("serviceTask".equals(type)) {
                tutorial.addProperty("type", "serviceTask");
	            tutorial.add("children", getScriptTutorial("ServiceTask", "javascript"));
	        }
	    }

	    return tutorial;
	}

	/**
	 * Stores the full dotted key as type, e.g. "modeler.find", and reads the name from
	 * "modeler.find.name" and the description sections from keys with the same prefix.
	 */
	private static JsonObject getTutorialSubItem(String type)
	{
		JsonObject option = new JsonObject();
		if (!StringUtils.isEmpty(type))
		{
		    option.addProperty("type", type);
			option.addProperty("name", i18n(type + ".name"));

			String description = getTutorialDescription(type);
			if (!StringUtils.isEmpty(description)) option.addProperty("description", description);
		}
		return option;
	}

	/**
	 * Concatenates up to five labeled sections in a fixed order; for type "userTask" it reads
	 * userTask.shortcut, .sintax, .observation, .description and .example, so a type with none of
	 * these keys gives an empty string.
	 */
	private static String getTutorialDescription(String type)
	{
		StringBuffer descriptionBuffer = new StringBuffer();
		
		descriptionBuffer.append(getConteudoFormatado("lblShortcut", type + ".shortcut"));
		descriptionBuffer.append(getConteudoFormatado("lblSintax", type + ".sintax"));
		descriptionBuffer.append(getConteudoFormatado("lblObservation", type + ".observation"));
		descriptionBuffer.append(getConteudoFormatado("lblDescription", type + ".description"));
		descriptionBuffer.append(getConteudoFormatado("lblExample", type + ".example"));
		
		return descriptionBuffer.toString();
	}

	/**
	 * When the content key resolves empty, returns an empty string so that no heading is left
	 * without text; otherwise returns the bold, underlined title, a line break, the content and
	 * two breaks.
	 */
	private static String getConteudoFormatado(String titulo, String conteudo) {
		conteudo = i18n(conteudo);
		if (!StringUtils.isEmpty(conteudo)) {
			StringBuffer sb = new StringBuffer();
			sb.append("<b><u>").append(i18n(titulo)).append(":</u></b><br>").append(conteudo).append("<br><br>");
			return sb.toString();
		}
		return "";
	}
	
	/**
	 * Asks ProgrammableTaskExecutor for the script template of the given element and language,
	 * lists each function the template declares that has help text, and then appends one
	 * QueryExecutor entry.
	 */
	private static JsonArray getScriptTutorial(String elementName, String linguagem) {
 
        JsonArray tutorialItens = new JsonArray();
      
      //SCRIPT MODELO COM TODAS AS FUNCOES DA CLASSE 
        String script = ProgrammableTaskExecutor.prepareScriptType("//any", elementName, linguagem);
  
        // Captures the name after the function keyword up to an opening or closing parenthesis or
        // a space; for "function getVar(x)" group 2 is "getVar", which then serves as the bundle
        // key prefix.
        Pattern pattern = Pattern.compile("function(\\s*)([^(\\) ]+)");
 
        Matcher matcher = pattern.matcher(script);
        
        while (matcher.find())  {
        	//RECUPERA A FUNCAO DA CLASSE
        	String funcao = matcher.group(2);
        	//RECUPERA O TUTORIAL MONTADO COM AS INFORMACOES DO I18N CONFORME O NOME DA FUNCAO
        	String helpString = getTutorialDescription(funcao);
        	
        	JsonObject function = new JsonObject();
        	  	
            function.addProperty("name",  funcao);
            
            function.addProperty("description", helpString);
            
            // Functions without help text are left out, so entries keep the order in which they
            // appear in the script.
            if (StringUtils.isNotEmpty(helpString)) {
                tutorialItens.add(function);
            }
        }  
        
        // The QueryExecutor entry is added even when its own keys resolve empty; its description
        // has only a description section and a syntax section.
        JsonObject function = new JsonObject();
        String className = "QueryExecutor";
    	String helpStringQueryExecutor = ""; 
        //carrega a documentacao da classe
        function.addProperty("name",  className);
        helpStringQueryExecutor += (!i18n("queryexecutor.description").isEmpty() ? "<b><u>" + i18n("lblFieldDescricao") + ":</u></b><br>" + i18n("queryexecutor.description") + "<br><br>" : "");
        helpStringQueryExecutor += (!i18n("queryexecutor.sintax").isEmpty() ? "<b><u>" + i18n("lblSintax") + ":</u></b><br>" + i18n("queryexecutor.sintax") + "<br><br>" : "");
        function.addProperty("description", helpStringQueryExecutor);

        //chama funcao para recuperar os metodos se existir
        function.add("children", getClassMethodsTutorial(className, QueryExecutor.class));
        tutorialItens.add(function);  
        
        return tutorialItens;
	}

	//ESTA FUNCAO SERVE PARA RECUPERAR AS FUNCOES DA CLASSE DINAMICAMENTE 
    private static JsonArray getClassMethodsTutorial(String className, Class classe) {
        JsonArray list = new JsonArray();
        //BUSCA TODOS OS METODOS DA CLASSE INFORMADA
        if (classe.getDeclaredMethods() != null) {
            Map<String, Object> map = new HashMap<String, Object>();
            for (Method method : classe.getDeclaredMethods()) {
            	//RECUPERA A DESCRICAO E A SINTAXE
            	//ADICIONA UMA ENTRADA PARA CADA FUNCAO
                JsonObject function = new JsonObject();
                String description = i18n(className.toLowerCase() + ".children." + method.getName() + ".description");
                String sintax = i18n(className.toLowerCase() + ".children." + method.getName() + ".sintax");
                
                String helpString = "";
                helpString += (!description.isEmpty() ? "<b><u>" + i18n("lblFieldDescricao") + ":</u></b><br>" + description + "<br><br>" : "");
                helpString += (!description.isEmpty() ? "<b><u>" + i18n("lblSintax") + ":</u></b><br>" + sintax + "<br><br>" : "");
                function.addProperty("name",  method.getName());
                function.addProperty("description", helpString);
                
                // Keeps only methods that have both description text and syntax text.
                if (StringUtils.isNotEmpty(description) && StringUtils.isNotEmpty(sintax)) {
                	map.put(method.getName(), function);
                }
            }
            //ADICIONA A FUNCAO PARA A TELA SOMENTE SE EXISTIR A DESCRICAO I18N
            for (Object value : map.values()) {
            	list.add((JsonObject) value);
            }
           
        }
        return list;
    }
	
	/**
	 * Any exception from the bundle lookup becomes an empty string, which every caller treats as
	 * absent content.
	 */
	private static String i18n(String msg) {
		try {
			return I18nServerSideBundle.getString(msg, ModelerTutorialHelper.class);
		}catch (Exception e) {
			return "";
		}
	}
	
}
