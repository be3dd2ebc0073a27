package com.beldevex.platform.shared.executables.actions.loops;

import com.beldevex.platform.shared.api.ActionResult;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.api.ParameterLoopFolder;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.flowcontrol.FlowManagerWrapper;
import com.beldevex.platform.shared.flowcontrol.FlowManagerWrapperImpl;
import com.beldevex.platform.shared.manifest.ManifestUtils;
import com.beldevex.platform.shared.parameter.InParameterPlaceHolder;
import com.beldevex.platform.shared.parameter.OutParameterPlaceHolder;
import com.beldevex.platform.shared.parameter.Parameter;
import com.beldevex.platform.shared.parameter.ParameterizedExpression;
import com.beldevex.platform.shared.parameter.exceptions.ParametersException;
import com.beldevex.platform.shared.parameter.parameters.deploytime.ObjectCollectionParameter;
import com.beldevex.platform.shared.parameter.parameters.deploytime.PasswordParameter;
import com.beldevex.platform.shared.utils.PasswordUtils;
import com.beldevex.platform.shared.utils.crypto.DigestUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a loop on the child nodes of an xml node.
 */
public class FolderLoopPreEvaluator extends LoopPreEvaluator {
	/** A logger instance. */
	private static Logger _log = LoggerFactory.getLogger(FolderLoopPreEvaluator.class);

	/** The XML content. This parameter is hidden (never shows in UI). */
	@ParameterDescriptor(name="Loop Folder", description = "The target folder for the loop", out=false, in=true, nullable=false, order=1, hidden = true)
	private ParameterLoopFolder xmlContent;
	/** This parameter is used for extracting the collection itself and its root and children parameters. This is the parameter that is visible by the user. */
	@ParameterDescriptor(name="Loop Folder", description = "The target folder for the loop", out=false, in=true, nullable=false, order=2)
	private ObjectCollectionParameter collectionParameter;
	/** A list of the {@link XmlLoopPreEvaluator}'s elements returned by {@link XmlLoopPreEvaluator#getElements()}*/
	private List<String> elements;
	/** The results lists returned by {@link XmlLoopPreEvaluator#getResultsLists()}*/
	private List<List<String>> resultsLists;

	/** This is the object we got from {@link #getCollectionElementRootParameter()} .getChildParameters(); 
	 *  It holds all the children of the {@link #collectionParameter} parent parameter.
	 *	It's a method global field since several methods access it, especially {@link #setOutputValues(int)}.*/
	private Map<String, Parameter> collectionChildrenMap;
	/** This is the list of elements names retrieved from {@link #collectionChildrenMap}.keys, 
	 * kept in a fixed order so that query and result positions match.
	 *  It's a method global field since several methods access it, especially {@link #setOutputValues(int)}.*/
	private List<String> childrenList;
	
	/** See {@link FlowManagerWrapper} */
	private FlowManagerWrapper flowManager;
	
	/**
	 * See {@link FlowManagerWrapperImpl}
	 */
	public FolderLoopPreEvaluator(){
		flowManager = new FlowManagerWrapperImpl();
	}
	
	/**
	 * Creates the evaluator with the given flow manager.
	 */
	public FolderLoopPreEvaluator(FlowManagerWrapper flowManager){
		this.flowManager = flowManager;
	}
	
	

	/**
	 * On the first iteration the inner XML loop is built once; on failure elements and
	 * resultsLists are cleared so getIterCounter and getMaxNumberOfIterations both fall back to 1
	 * and the error result is returned instead of running the loop.
	 */
	@Override
	public Result execute() {
		if(getIterCounter() == 1){
			Result result = initInnerXmlLoop();
			if(result!=null){
				elements=null;
				resultsLists=null;
				return result; //An error has occured.
			}
		}
		
		return super.execute();
	}
	
	@Override
	protected Result processPreEvaluator() {
		// The iteration counter is 1-based, so iteration 1 reads results row 0.
		int index = getIterCounter() - 1;
		setOutputValues(index);
		return super.processPreEvaluator();
	}

	/**
	 * Fills collectionChildrenMap and childrenList before the inner loop is built, because the
	 * XPath queries are generated in childrenList order and setOutputValues later reads results by
	 * the same positions.
	 */
	private Result initInnerXmlLoop(){
		Parameter rootParameter = getCollectionElementRootParameter();
		//setting object members for other methods to use.
		collectionChildrenMap = rootParameter.getChildParameters();
		String collectionParameterKey = rootParameter.getKey();
		
		// The key order is fixed once here; query i and result column i must refer to the same
		// child parameter.
		childrenList = new ArrayList<String>();
		for(String parameterName : collectionChildrenMap.keySet()){
			childrenList.add(parameterName);
		}
		
		return createAndRunInnerXmlLoop(collectionParameterKey);

	}
	
	/**
	 * 1. Gets the {@link ObjectCollectionParameter} parameter value and casts it to String.
	 * 2. Creates {@link XmlLoopPreEvaluator}.
	 * 3. Initializes it to build's its loop.
	 * 4. Init {@link #resultsLists} with it's {@link XmlLoopPreEvaluator#getResultsLists()}.
	 * 5. Init {@link #elements} with it's {@link XmlLoopPreEvaluator#getElements()}.
	 * @param collectionParameterKey 
	 * @return Returns null if end with success or a failure result.
	 */
	private Result createAndRunInnerXmlLoop(String collectionParameterKey) {
		
		//verify that the collection has a value, and resolve it.
		if(collectionParameter.hasValue()){
			try {
				String xmlContent = (String) collectionParameter.resolveValueInner(true);
				XmlLoopPreEvaluator innerXmlLoop = buildInnerLoop(collectionParameterKey, xmlContent);
				//get the loop results
				elements = innerXmlLoop.getElements();
				resultsLists = innerXmlLoop.getResultsLists(); 
			} catch (ParametersException e) {
				return new ActionResult(false, "Failed to get collection value");
			}
		}else{
			return new ActionResult(false, "Collection has no value");
		}
		return null;
	}

	private XmlLoopPreEvaluator buildInnerLoop(String collectionParameterKey,
			String xmlContent) {
		//build and initialize the xml loop.
		XmlLoopPreEvaluator innerXmlLoop = new XmlLoopPreEvaluator();
		innerXmlLoop.setXmlContent(xmlContent);
		// Each "item" element under the escaped root key becomes one iteration, e.g. root key
		// "servers" gives the main query "servers/item".
		innerXmlLoop.setXpathMainQuery(ManifestUtils.escapeXml(collectionParameterKey)+"/item");
				
		setInnerXmlLoopQueries(innerXmlLoop);
		innerXmlLoop.initXmlLoop();
		return innerXmlLoop;
	}
	
	private void setInnerXmlLoopQueries(XmlLoopPreEvaluator innerXmlLoop) {
		// Only ten query slots exist; a collection with more than ten children makes the loop
		// below throw ArrayIndexOutOfBoundsException. Unused slots stay null.
		String [] xpathQueriesList = new String[10];		
		for(int i = 0; i < childrenList.size();i++){
				String childParameterName = childrenList.get(i);
				Parameter parameter = collectionChildrenMap.get(childParameterName);
				// A nested collection child gets the element itself rather than its text node, so
				// its XML structure is kept.
				if(parameter instanceof ObjectCollectionParameter){//if the current child is a collection we don't need (and shouldn't add "/text()"  to it's xpath query. 
					xpathQueriesList[i]=ManifestUtils.escapeXml(childParameterName);
				}else{
					xpathQueriesList[i]=ManifestUtils.escapeXml(childParameterName)+"/text()";
				}
		}
		
		innerXmlLoop.setXpathQuery1(xpathQueriesList[0]);
		innerXmlLoop.setXpathQuery2(xpathQueriesList[1]);
		innerXmlLoop.setXpathQuery3(xpathQueriesList[2]);
		innerXmlLoop.setXpathQuery4(xpathQueriesList[3]);
		innerXmlLoop.setXpathQuery5(xpathQueriesList[4]);
		innerXmlLoop.setXpathQuery6(xpathQueriesList[5]);
		innerXmlLoop.setXpathQuery7(xpathQueriesList[6]);
		innerXmlLoop.setXpathQuery8(xpathQueriesList[7]);
		innerXmlLoop.setXpathQuery9(xpathQueriesList[8]);
		innerXmlLoop.setXpathQuery10(xpathQueriesList[9]);
	}




	/**
	 * <pre>
	 * This is the tricky part. this is how we get a reference to the outer collection parameter's parameters root.
	 * We do it by getting the deploy-time parameter {@link #collectionParameter}.
	 * Then we get the In-{@link Parameter} with <code>targetField</code> = <code>"collectionParameter"</code>.
	 * from that {@link Parameter} we get the relevant {@link ParameterizedExpression.Extract}, which is the reference to the root {@link Parameter} (the collection's main {@link Parameter}).
	 * The rest is simple.
	 * @return  the {@link ParameterizedExpression.Extract} relevant {@link Parameter} , which holds the collection's main root.
	 */
	private Parameter getCollectionElementRootParameter() {
		try {
			
			// Finds the in-parameter bound to the collectionParameter field and resolves the first
			// parameter reference in its expression; that resolved parameter is the collection
			// root with all its children.
			ArrayList<InParameterPlaceHolder> inParameters = getInParameters();
			forThroughInParams:
			for(InParameterPlaceHolder inParameter : inParameters){
				if(inParameter.getTargetField().equals("collectionParameter")){
					ParameterizedExpression expression = inParameter.getExpression();
					List<ParameterizedExpression.Extract> extracts = expression.getExtracts();
					//check all extracts in that parameter.
					for(ParameterizedExpression.Extract extract : extracts){ 
						if(extract.isParameter()){
							String path = extract.getValue();
							return flowManager.getMyParameterResolver().resolveParameter(path); //root and all of its children
						}
					}
					// Only the first matching in-parameter is examined; if none of its extracts is
					// a parameter reference the search moves on and ends in the exception below.
					continue forThroughInParams;
				}
			}	
		} catch (ParametersException e) {
			// A resolve failure is logged but still ends in the IllegalStateException below, so
			// callers always get either a root parameter or that exception.
			_log.error(e.getMessage(),e); //do not return yet.
		}
		throw new IllegalStateException("Could not locate target collection element (Agent logs might include more info)");
	}

	
	
	/**
	 * Sets the out parameters accordingly.
	 */
	private void setOutputValues(int index) {
		if(elements == null){
			throw new IllegalStateException("No elements were initiated.");
		}
		// The index is 0-based, so it must be strictly less than the element count.
		if(elements.size()<=index){
			throw new IllegalStateException("Elements count is less than the given index.");
		}
		List<String> iterationResults = resultsLists.get(index);
		// Row values are taken by position, so each results row is expected to hold at least one
		// entry per child.
		for(int i = 0; i < childrenList.size() ;i++){
				updateParameterWithResult(iterationResults, i);
		}	
	}

	/**
	 * Sets the child parameter at the given position to its value from the iteration results.
	 * @param iterationResults 
	 * @param i
	 */
	private void updateParameterWithResult(List<String> iterationResults, int i) {
		try {
			String xpathResultForParameter = iterationResults.get(i);
			Parameter parameter = collectionChildrenMap.get(childrenList.get(i));
			// The value may arrive either encrypted or plain; decrypting when needed and then
			// encrypting again means the parameter always ends up holding an encrypted value.
			if(parameter instanceof PasswordParameter){// password values are stored encrypted, whether or not the result was already encrypted
				String possiblyDecryptedValue = DigestUtils.decryptIfIsEncrypted(xpathResultForParameter);
				String definitelyEncryptedParameterValue = PasswordUtils.encrypt(possiblyDecryptedValue);
				parameter.setValue(definitelyEncryptedParameterValue );
			}else{
				Object paramValue = OutParameterPlaceHolder.castValue(parameter.getParameterType(), xpathResultForParameter);
				parameter.setValue(paramValue);
			}
		} catch (IllegalAccessException e) {
			// A failed set is only logged; the remaining children are still updated.
			_log.error("Error",e);
		}
		
	}

	@Override
	public int getMaxNumberOfIterations() {
		// Returning 1 before initialization lets the first iteration pass checkCondition so
		// execute can build the inner loop.
		if(elements == null){
			return 1;
		}
		return elements.size();
	}
	
	@Override
	public int getIterCounter() {
		// Pinning the counter at 1 makes execute retry initialization instead of indexing into
		// missing results.
		if(elements == null){ //this can happen if initializing the inner loop failed
			return 1;
		}
		return super.getIterCounter();
	}



	@Override
	protected String getLoopType() {
		return "Folder";
	}
	

	void setCollectionParameter(ObjectCollectionParameter collectionParameter) {
		this.collectionParameter = collectionParameter;
	}
	

}
