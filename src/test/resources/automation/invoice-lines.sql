INSERT INTO billing_invoice_line (id, code, billing_account_id, subscription_id)
  SELECT 5000 + x, 'AJT_IL' || x, ua.billing_account_id, s.id FROM billing_subscription s
  JOIN billing_user_account ua ON s.user_account_id = ua.id, (VALUES 0, 1) v(x) WHERE s.code = 'AJT_SD1';
INSERT INTO billing_rated_transaction (id, code, invoice_line_id) VALUES (5000, 'AJT_HARDWARE_A920', 5000), (5001, 'AJT_RC_SLM', 5001);
