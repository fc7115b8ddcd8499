/*
 * Builds traffic slots from the /FFS/TrafficModel section by a recursive walk in which each node
 * carries its element path. A Slot element closes the slot built so far and asks the manager's
 * model handler for a new one; a Model element inside a slot starts a new slot model. Attributes
 * are visited after their element and before its children, so the slot or slot model they
 * configure already exists. When the walk ends, the last slot is closed the same way: its layout
 * is logged unless the logger's level is INFO, it is checked for duplicate model names, and its
 * total weight is updated. The walk's state sits in static fields that are reset at each process
 * call.
 */
package cmg.tools.ffs.configuration.v3;

import cmg.tools.ffs.engine.ManagerV3;
import cmg.tools.ffs.engine.model.Model;
import cmg.tools.ffs.engine.model.TrafficSlot;
import cmg.tools.ffs.engine.model.TrafficSlotModel;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ParserTrafficModel 
{
    /**
     * Set at the start of process and used throughout the walk; because these fields are static,
     * process calls must not overlap.
     */
    private static Logger logger = null;
    private static ManagerV3  manager = null;
    // Constants    
	private static final String TIMES = "times";
	private static final String DURATION = "duration";
	private static final String TPS = "tps";
	private static final String ACTIVE_MODELS = "activeModels";
	private static final String NAME = "name";
	private static final String WEIGHT = "weight";
	private static final String FFS_TRAFFICMODEL = "/FFS/TrafficModel";
	private static final String FFS_TRAFFICMODELS_SLOT = "/FFS/TrafficModel/Slot";
	private static final String FFS_TRAFFICMODELS_SLOT_MODEL = "/FFS/TrafficModel/Slot/Model";
	// Constants End     
	// Tempory slot data
	private static TrafficSlot trafficSlot = null;
	/**
	 * trafficSlot is the slot being filled and trafficSlotModel the slot model receiving Model
	 * attributes; both stay null until the first Slot or Model element.
	 */
	private static TrafficSlotModel trafficSlotModel = null;
	// End of tempory slot data
		
	public static void process(ManagerV3 theManager, Document document, Logger theLogger) throws Exception
	{				
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		logger = theLogger;
		manager = theManager;		
		
		// Cleared so that a slot left over from an earlier call is neither closed again nor
		// extended.
		trafficSlot = null;
		trafficSlotModel = null;
	    NodeList nodelist = (NodeList)xpath.evaluate(FFS_TRAFFICMODEL, document, XPathConstants.NODESET);
		
		if(null != nodelist)
		{
			for(int i = 0; i < nodelist.getLength(); i++)
			{
				// Slot state is not reset between TrafficModel elements, so a slot left open by
				// one is closed when the next Slot element appears.
				processNode(nodelist.item(i), FFS_TRAFFICMODEL);
			}
			
			if(null != trafficSlot) 
			{
				// The layout text is built whenever the logger's own level is set to anything
				// other than INFO, then passed to fine.
				if(!logger.getLevel().equals(Level.INFO))
				{
					debugTrafficSlotInfo();
				}
				
				checkConditions(); //The last slot is not followed by another slot that would trigger its check
				// The total weight is updated only after the duplicate check passes, since
				// checkConditions throws first.
				trafficSlot.updateTotalSlotWeight();
			}
		}		
	}
	
	private static void processNode(Node node, String notation) throws Exception
	{
		if(null != node)
		{
			String nodeName = node.getNodeName();
			String nodeValue = node.getNodeValue();			
			
			switch(node.getNodeType())
			{			
				case Node.ELEMENT_NODE:
				{
					// Notation is the full element path, so only a Slot directly under
					// /FFS/TrafficModel matches.
					if(notation.equals(FFS_TRAFFICMODELS_SLOT))
					{
						if(null != trafficSlot) 
						{
							if(!logger.getLevel().equals(Level.INFO))
							{
								debugTrafficSlotInfo();
							}
							
							checkConditions(); //Check the previous slot before starting a new one
							trafficSlot.updateTotalSlotWeight();
						}
						
						trafficSlot = manager.getModelHandler().getNewTrafficSlot();
						logger.fine("*** Creating SLOT...");											
					}
					else
					if(notation.equals(FFS_TRAFFICMODELS_SLOT_MODEL))
					{
						if(null != trafficSlot)
						{
							// Each Model element gets a new slot model from the current slot; its
							// name and weight attributes then configure it.
							trafficSlotModel = trafficSlot.getNewTrafficSlotModel();
						}
					}
				}
				break;
				case Node.ATTRIBUTE_NODE:
				{
					// Attributes arrive with their owner element's notation, so these are the
					// attributes of the Slot element itself.
					if(notation.equals(FFS_TRAFFICMODELS_SLOT) && null != trafficSlot)
					{
						if(nodeName.equals(TIMES))
						{
							try
							{
								// Unparsable slot numbers are not fatal: each is logged and set to
								// 0, so times="ten" gives times 0; the same holds for duration,
								// tps and activeModels.
								trafficSlot.setTimes(Long.parseLong(nodeValue));
							}
							catch(NumberFormatException e)
							{
								logger.warning("Could not set slot '" + TIMES + 
												"' due the error: "+ e.getMessage() + 
												" Setting '" + TIMES + 
												"' to default value: " + 0); 
								trafficSlot.setTimes(0L);
							}
						}
						else
						if(nodeName.equals(DURATION))
						{															
							try
							{
								trafficSlot.setDuration(Long.parseLong(nodeValue));
							}
							catch(NumberFormatException e)
							{
								logger.warning("Could not set slot '" + DURATION + 
												"' due the error: "+ e.getMessage() + 
												" Setting '" + DURATION + 
												"' to default value: " + 0); 
								trafficSlot.setDuration(0L);
							}
						}
						else
						if(nodeName.equals(TPS))
						{
							try
							{
								// The tps attribute is stored through setRPS.
								trafficSlot.setRPS(Long.parseLong(nodeValue));
							}
							catch(NumberFormatException e)
							{
								logger.warning("Could not set slot '" + TPS + 
												"' due the error: "+ e.getMessage() + 
												" Setting '" + TPS + 
												"' to default value: " + 0); 
								trafficSlot.setRPS(0L);
							}
						}
						else
						if(nodeName.equals(ACTIVE_MODELS))
						{
							try
							{
								trafficSlot.setActiveModels(Integer.parseInt(nodeValue));
							}
							catch(NumberFormatException e)
							{
								logger.warning("Could not set slot '" + ACTIVE_MODELS + 
												"' due the error: "+ e.getMessage() + 
												" Setting '" + ACTIVE_MODELS + 
												"' to default value: " + 0); 
								trafficSlot.setActiveModels(0);
							}
						}
					}
					else
					if(notation.equals(FFS_TRAFFICMODELS_SLOT_MODEL) && null != trafficSlotModel)
					{
						if(nodeName.equals(NAME))
						{
							// The model must already be registered with the model handler; an
							// unknown name ends process with an exception, unlike the slot
							// attributes above.
							Model model = manager.getModelHandler().doesModelExist(nodeValue);
							
							//Check if the model name is defined
							if(null != model)					
							{
								trafficSlotModel.setModel(model);
							}
							else
							{
								throw new Exception("The model name '" + 
									nodeValue + 
									"' is NOT defined in the models section, please correct this.");
							}	
										
						}
						else
						if(nodeName.equals(WEIGHT))
						{
							try
							{
								// A weight that is not an integer is fatal; for example,
								// weight="1.5" throws with the slot model's full name.
								trafficSlotModel.setWeight(Integer.parseInt(nodeValue));
							}
							catch(NumberFormatException e)
							{
								throw new Exception("Could not set the '" + WEIGHT + "' for slot '" + 
												trafficSlotModel.getFullName() + 
												" due the error: "+ e.getMessage());
							}
						}
					}					
				}
				break;
				default:
				break;
			}
			
			//Attributes (parent first)
			processAttributes(node.getAttributes(), notation);
			//Child elements
			processNodeList(node.getChildNodes(), notation);			
		}
	}
	
	private static void processAttributes(NamedNodeMap attributes, String notation) throws Exception
	{
		if(null != attributes)
		{
			for(int i = 0; i < attributes.getLength(); i++)
			{
				processNode(attributes.item(i), notation);
			}
		}
	}
	
	private static void processNodeList(NodeList nodelist, String notation) throws Exception
	{
		if(null != nodelist)
		{
			for(int i = 0; i < nodelist.getLength(); i++)
			{
				Node node = nodelist.item(i);								
				String keyName = notation;
				
				// Only element children extend the path; attributes reach processNode through
				// processAttributes with their element's own notation.
				if(node.getNodeType() == Node.ELEMENT_NODE)
				{
					keyName = keyName + "/" + node.getNodeName();					
				}
				
				processNode(node,keyName);
			}
		}
	}

		
	/**
	 * Throws if any model name appears twice in the current slot; for example, models A, B, A fail
	 * at the second A. The loop variable hides the static trafficSlotModel, which stays unchanged.
	 */
	private static void checkConditions() throws Exception
	{
		//Check for model defined twice in the slot. Bad practise and very confusing
		
		trafficSlot.getModelNamesInWeightOrder();
		Map<String, String> tempMap = new HashMap<String, String>();
		
		for (TrafficSlotModel trafficSlotModel: trafficSlot.getModels()) 
		{
			String name = trafficSlotModel.getName();
			
		    if(tempMap.containsKey(name))
		    {
		    	throw new Exception("The model name '" + 
		    			name + 
						"' is defined more than once in the slot, please correct this."); 
		    }
		    tempMap.put(name, name);
		}		
	}
	
	/**
	 * Writes the slot's name, times, duration, TPS and model names in weight order as one
	 * fine-level message.
	 */
	private static void debugTrafficSlotInfo()
	{
		if(null != trafficSlot)
		{
			StringBuilder stringBuilder = new StringBuilder(); 					
																	
			stringBuilder.append("*** SLOT layout\n");
			stringBuilder.append("Name:                ");
			stringBuilder.append(trafficSlot.getName());
			stringBuilder.append("\n");					
			stringBuilder.append("Times:               ");
			stringBuilder.append(trafficSlot.getTimes());
			stringBuilder.append("\n");
			stringBuilder.append("Duration (ms):       ");
			stringBuilder.append(trafficSlot.getDuration());
			stringBuilder.append("\n");					
			stringBuilder.append("TPS:                 ");
			stringBuilder.append(trafficSlot.getTPS());						
			stringBuilder.append("\n");
			
			stringBuilder.append("\n-~-~ MODELS weight -~-~\n\n");
																												
			for(String name: trafficSlot.getModelNamesInWeightOrder()) 
			{
				stringBuilder.append(name);
				stringBuilder.append("\n");
			}	
											
			logger.fine(stringBuilder.toString());
		}
	}
}
