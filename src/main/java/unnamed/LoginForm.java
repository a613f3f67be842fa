/*
 * Login screen that collects server address, port, user name and password and hands them to the
 * controller. fillFields must run before submit, because submit reads the TextFields that
 * fillFields creates. Exit and login command events go to the controller's router.
 */
package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class LoginForm extends Form{

	private PlayerController app = null;
	
	private TextField addrField = null;
	private TextField portField = null;
	private TextField userField = null;
	private TextField passField = null;
	
	public LoginForm(PlayerController appRef)
	{
		super("Login server");
		app = appRef;
		this.addCommand(CommandHandler.exitCommand);
		this.addCommand(CommandHandler.loginCommand);	
		this.setCommandListener(app.router);
	}

	public final void fillFields(String svrAddr, String svrPort, String userName, String userPass)
	{
        System.out.print("FormLogin AddAllItem!");
        System.out.print(" svrAddr:"+svrAddr);
        System.out.print(" svrPort:"+svrPort);
        System.out.print(" User:"+userName);
        // The password value is never printed.
        System.out.println(" Pass:****");

        //创建并向表单中增加控件
        deleteAll();
        // A TextField throws IllegalArgumentException if its initial value exceeds the max size or
        // breaks the constraint, such as a non-numeric port in the NUMERIC field.
        addrField = new TextField("Addr", svrAddr, 32, TextField.URL);
        portField = new TextField("Port", svrPort, 7, TextField.NUMERIC);
        userField = new TextField("User", userName, 32, TextField.ANY);
        passField = new TextField("Pass", userPass, 32, TextField.PASSWORD);        
        append(addrField);                    
        append(portField);
        append(userField);                    
        append(passField);                    
	}

	public final void submit()
	{
		String sAddr = addrField.getString();
        System.out.println("GetSvrAddr " + sAddr);
		String sPort = portField.getString();
        System.out.println("GetSvrPort " + sPort);
		String sUser = userField.getString();
        System.out.println("GetUserName " + sUser);
		String sPass = passField.getString();
        System.out.println("GetUserPass ****");

        // All values are passed on as raw strings; the port is not parsed here.
        app.login(sAddr, sPort, sUser, sPass);
	}
}
